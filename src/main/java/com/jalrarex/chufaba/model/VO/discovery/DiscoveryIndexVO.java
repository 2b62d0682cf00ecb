/*
 * Collects the content sections of a discovery index page. Every list field starts empty, so
 * consumers can add to or iterate them without null checks.
 */
package com.jalrarex.chufaba.model.VO.discovery;

import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.TagVO;
import com.jalrarex.chufaba.model.service.IEvent;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryIndexVO {
    public DiscoveryCollectionsVO discoveryCollectionsVO;
    public int mNewFeedCount = 0;
    public final List<DiscoveryItemVO> journals = new ArrayList<>();
    public final List<IEvent> events = new ArrayList<>();
    public final List<PoiCommentVO> poiComments = new ArrayList<>();
    public final List<DiscoveryItemVO> themes = new ArrayList<>();
    /**
     * Unlike the other lists, this field is not final and may be replaced.
     */
    public List<TagVO> tags = new ArrayList<>();
    public final ArrayList<String> keywords = new ArrayList<>();
}
