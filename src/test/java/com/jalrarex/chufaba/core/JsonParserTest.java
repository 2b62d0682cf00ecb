/*
 * Feeds hand-written server JSON to JsonParser and checks the models it builds. The inputs cover a
 * server plan with its itinerary items and destinations, place search hits, journals flattened
 * into day headers and place items, and a feed list. Unusable input is expected to give null
 * rather than an exception or an empty result: a plan object carrying only a status, and an empty
 * feed.
 */
package com.jalrarex.chufaba.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrarex.chufaba.common.logic.ListItem;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.VO.JournalItemHeaderVO;
import com.jalrarex.chufaba.model.VO.JournalItemVO;
import com.jalrarex.chufaba.model.VO.JournalVO;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.ServerPlanVO;
import com.jalrarex.chufaba.model.VO.feedFlow.FeedItemVO;
import com.jalrarex.chufaba.util.JsonParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the server returns for plans, places, journals and feeds, read by JsonParser. */
@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    private static JSONObject json(String text) throws Exception {
        // Turns every single quote into a double quote, so test JSON needs no escaping. A quote
        // inside a string value is written with a backslash before it, as in the plan's
        // destinations, and becomes an escaped double quote.
        return new JSONObject(text.replace('\'', '"'));
    }

    @Test
    public void aServerPlanGivesItsPlanDaysAndDestinations() throws Exception {
        // The itinerary is a list of days, each a list of items. Day two opens with an empty
        // object, yet only 3 items are expected in all, so that entry yields nothing.
        ServerPlanVO vo = JsonParser.parseServerPlan(json("{'id':501,'uuid':'p-1','user_id':9,'name':'京都四日',"
                + "'departure':'2024/04/01','duration':4,'is_public':true,'revision':3,"
                + "'itinerary':[[{'uuid':'l-1','whichday':0,'seqofday':0,'poi_id':12,'useradd':true,"
                + "'es_source':{'id':12,'name':'清水寺','city':'京都','location':{'lat':34.99,'lon':135.78}}}],"
                + "[{}, {'uuid':'l-2','whichday':1,'seqofday':0,'useradd':true,'name':'民宿','custom_poi_uuid':'c-1'},"
                + "{'uuid':'l-3','whichday':1,'seqofday':1,'node_type':1,'detail':'早起','alarmTime':'2024/04/02 06:30'}]],"
                + "'plan_destinations':[{'name':'京都','destinations':'[{\\'city\\':\\'京都\\'}]'}]}"));

        assertEquals(501, vo.mPlan.server_id);
        assertEquals("京都四日", vo.mPlan.title);
        assertEquals("2024/04/01", vo.mPlan.departure_date);
        // is_public true is expected as 1.
        assertEquals(1, vo.mPlan.is_public);
        assertEquals(3, vo.mPlanDetailItems.size());
        Location temple = (Location) vo.mPlanDetailItems.get(0);
        assertEquals("清水寺", temple.name);
        // The temple has useradd true and an es_source, but is expected with useradd 0; the inn,
        // which has no es_source, keeps 1.
        assertEquals(0, temple.useradd);
        assertEquals(34.99, temple.latitude, 1e-9);
        Location inn = (Location) vo.mPlanDetailItems.get(1);
        assertEquals(1, inn.useradd);
        assertEquals("c-1", inn.custom_poi_uuid);
        assertEquals("早起", vo.mPlanDetailItems.get(2).getDetail());
        assertEquals("2024/04/02 06:30", vo.mPlanDetailItems.get(2).getAlarmTime());
        // Each destination carries the plan's server id, 501.
        assertEquals(501, (int) vo.mDestinations.get(0).plan_id);
        assertEquals("京都", vo.mDestinations.get(0).name);

        // A plan object with only an id and an expired status gives null.
        assertNull(JsonParser.parseServerPlan(json("{'id':502,'status':'expired'}")));
    }

    @Test
    public void placeSearchHitsGiveTheirPlaces() throws Exception {
        // Each hit's place is read from its _source object.
        List<Location> places = JsonParser.parseLocationSearchResult(json("{'pois':[{'_source':{'id':31,'name':'外滩',"
                + "'city':'上海','category':'景点','address':'中山东一路','location':{'lat':31.24,'lon':121.49}}}]}"));

        Location bund = places.get(0);
        assertEquals(31, bund.poi_id);
        assertEquals("外滩", bund.name);
        assertEquals("中山东一路", bund.address);
        assertEquals(121.49, bund.longitude, 1e-9);
    }

    @Test
    public void aJournalGivesADatedHeaderPerDayFollowedByItsPlaces() throws Exception {
        JournalVO journal = JsonParser.parseJournal(json("{'id':88,'title':'春日京都','user_id':9,'username':'小林',"
                + "'url':'/journals/88','departure_date':'2024/04/01','itinerary':["
                + "{'city':'京都','desc':'寺庙','locations':[{'id':12,'name':'清水寺','comment':{'id':5,'desc':'人很多','user_id':1}}]},"
                + "{'city':'奈良','locations':[{'id':13,'name':'东大寺'},{'id':14,'name':'奈良公园'}]}]}"));

        List<ListItem> items = journal.listItems;
        // Header, place, header, place, place: 1 + 1 + 1 + 2 = 5 items, so index 2 is the second
        // day's header.
        assertEquals(5, items.size());
        JournalItemHeaderVO day2 = (JournalItemHeaderVO) items.get(2);
        assertEquals(1, day2.day);
        // Day 1 is departure 2024/04/01 plus one day, formatted with dots, and its weekday label
        // is worked out from that date.
        assertEquals("2024.04.02", day2.departureDate);
        assertEquals("周二", day2.weekDay);
        assertEquals("奈良", day2.destinations);
        assertEquals("寺庙", ((JournalItemHeaderVO) items.get(0)).dailyHighLights);
        PoiCommentVO comment = (PoiCommentVO) ((JournalItemVO) items.get(1)).comment;
        assertEquals("人很多", comment.desc);
        assertEquals("清水寺", comment.poi_name);
        // The comment's own user_id 1 is not kept; the comment is expected to carry the journal's
        // user_id 9 and its url.
        assertEquals(9, comment.user_id);
        assertEquals("/journals/88", comment.journalUrl);
    }

    @Test
    public void aJournalDayWithoutPlacesKeepsItsHeaderAndTheFollowingDays() throws Exception {
        JournalVO journal = JsonParser.parseJournal(json("{'id':89,'title':'关西','itinerary':[{'city':'大阪'},"
                + "{'city':'奈良','locations':[{'id':13,'name':'东大寺'}]}]}"));

        // A day with no locations still gives its header: header, header, place makes 3, so the
        // next day's header is at index 1.
        assertEquals(3, journal.listItems.size());
        assertEquals("奈良", ((JournalItemHeaderVO) journal.listItems.get(1)).destinations);
    }

    @Test
    public void aFeedKeepsTheItemsItCanShow() throws Exception {
        JSONArray feed = new JSONArray();
        feed.put(json("{'id':1,'time':1700000000000,'type':6,'sub_type':1,'user':{'id':2,'name':'阿明'},"
                + "'payload':{'id':40,'desc':'好吃','poi_name':'南翔小笼','uuid':'pc-1'}}"));
        feed.put(json("{'id':2,'time':1700000000001,'type':6,'sub_type':3,'payload':{'id':41,'desc':'无人点赞'}}"));
        feed.put(json("{'id':3,'time':1700000000002,'type':3,'sub_type':5,'has_cancel':false,'user':{'id':2,'name':'阿明'},"
                + "'payload':{'user':{'id':9,'name':'小林','is_offical':true},'journal':{'title':'春日京都','url':'/journals/88',"
                + "'destinations':'京都、奈良','published_at':'2024-04-10 10:00:00'}}}"));
        feed.put(json("{'id':4,'time':1700000000003,'type':8,'payload':{'name':'樱花季','desc':'赏樱去哪儿',"
                + "'publisher':{'id':1,'name':'官方'}}}"));
        // A type the parser has no model for.
        feed.put(json("{'id':5,'type':42}"));

        List<FeedItemVO> items = JsonParser.parseFeedItemList(feed);

        // Of the five entries, the type 6 item with sub_type 3 and no user, and the type 42 item,
        // are dropped; the rest keep their order.
        assertEquals(3, items.size());
        assertEquals("南翔小笼", items.get(0).poiCommentVO.poi_name);
        assertEquals("阿明", items.get(0).user.name);
        FeedItemVO repost = items.get(1);
        assertEquals(5, (int) repost.poiJournal.getSubType());
        assertEquals("春日京都", repost.poiJournal.getPayload().getJournal().getTitle());
        assertEquals("小林", repost.poiJournal.getPayload().getUser().getName());
        assertTrue(repost.poiJournal.getPayload().getUser().getIsOffical());
        assertEquals("樱花季", items.get(2).poiTopic.getPayload().getName());
        // An empty array gives null, not an empty list.
        assertTrue(JsonParser.parseFeedItemList(new JSONArray()) == null);
    }
}
