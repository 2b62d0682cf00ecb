package com.jalrarex.common.utils;

import android.content.Context;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class InitPhoneDeviceIdClosure extends AroundClosure {
	public InitPhoneDeviceIdClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		// args is ignored. Arguments come from the captured state, in the order context,
		// deviceId, join point.
		AndroidPlatformUtil.doInitPhoneDeviceID((Context) state[0],
				(String) state[1], (JoinPoint) state[2]);
		return null;
	}
}
