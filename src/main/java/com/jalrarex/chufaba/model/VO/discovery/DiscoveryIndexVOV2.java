/*
 * Holds a second form of the discovery index: a list of banner events and a mixed list of find
 * items.
 */
package com.jalrarex.chufaba.model.VO.discovery;

import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.service.IEvent;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryIndexVOV2 {
    public List<IEvent> banners = new ArrayList<>();
    public List<IFindItemVO> items = new ArrayList<>();
}
