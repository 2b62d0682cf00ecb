package com.jalrarex.common.utils;

import android.content.Context;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class InitPhoneDeviceIdClosure extends AroundClosure {
	public InitPhoneDeviceIdClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] paramArray) {
		// paramArray is ignored. Arguments come from the captured state, in the order context,
		// deviceId, join point.
		Object[] localObject = this.state;
		AndroidPlatformUtil.doInitPhoneDeviceID((Context) localObject[0],
				(String) localObject[1], (JoinPoint) localObject[2]);
		return null;
	}
}
