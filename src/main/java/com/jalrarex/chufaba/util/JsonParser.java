/*
 * Turns JSON responses into the app's model and view objects, and also builds one JSON string from
 * plan destinations. Every method is static and keeps no state; the only shared objects are those
 * passed in. Top-level parsers for the discovery index, feeds, journals, server plans and search
 * results choose a branch by the item's type or res_type code. They then hand each element to
 * shared element parsers such as parseDiscoveryItem, parsePoi, parsePoiComment and parseUser.
 * Missing fields fall back to the org.json opt defaults. A few nested payloads go through a fresh
 * Jackson ObjectMapper, and JSON errors are printed while whatever was parsed so far is still
 * returned.
 */
package com.jalrarex.chufaba.util;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrarex.chufaba.common.logic.ListItem;
import com.jalrarex.chufaba.model.Destination.Guide;
import com.jalrarex.chufaba.model.Favourite;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.NormalProductV0;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.PoiEvent.PoiEvent;
import com.jalrarex.chufaba.model.PoiJournal.PoiJournal;
import com.jalrarex.chufaba.model.PoiTopic.PoiTopic;
import com.jalrarex.chufaba.model.SearchDestination.SerchProduct;
import com.jalrarex.chufaba.model.VO.AlbumVO;
import com.jalrarex.chufaba.model.VO.CommentVO;
import com.jalrarex.chufaba.model.VO.DailyPoiCommentsListItemVO;
import com.jalrarex.chufaba.model.VO.DestinationVO;
import com.jalrarex.chufaba.model.VO.EventVO;
import com.jalrarex.chufaba.model.VO.FindLikeAndCommentVO;
import com.jalrarex.chufaba.model.VO.HomeSearchResultVO;
import com.jalrarex.chufaba.model.VO.IFavouriteVO;
import com.jalrarex.chufaba.model.VO.JournalItemHeaderVO;
import com.jalrarex.chufaba.model.VO.JournalItemVO;
import com.jalrarex.chufaba.model.VO.JournalRecommendVO;
import com.jalrarex.chufaba.model.VO.JournalVO;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.PoiVO;
import com.jalrarex.chufaba.model.VO.RouteVO;
import com.jalrarex.chufaba.model.VO.ServerPlanVO;
import com.jalrarex.chufaba.model.VO.SimpleAvatarVO;
import com.jalrarex.chufaba.model.VO.TagCategoryVO;
import com.jalrarex.chufaba.model.VO.TagTotalVO;
import com.jalrarex.chufaba.model.VO.TagVO;
import com.jalrarex.chufaba.model.VO.ThemeVO;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryAlbumVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryCollectionsVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryIndexVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryIndexVOV2;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.VO.feedFlow.FeedDiscoveryItemVO;
import com.jalrarex.chufaba.model.VO.feedFlow.FeedItemVO;
import com.jalrarex.chufaba.model.VO.location.TrainRouteVO;
import com.jalrarex.chufaba.model.VO.location.TrainStationVO;
import com.jalrarex.chufaba.model.VO.plan.PlanCityVO;
import com.jalrarex.chufaba.model.VO.topic.TopicDetailListVO;
import com.jalrarex.chufaba.model.VO.topic.TopicVO;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.model.enumType.FeedSubType;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.model.impl.LocationTransport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json转换类
 */
public class JsonParser {

    /**
     * Builds one JSON object keyed by destination name, each value parsed from that entry's
     * destinations text as a JSON array. For example, name "A" with destinations "[\"x\",\"y\"]"
     * gives {"A":["x","y"]}. If two entries share a name, put keeps only the last one.
     */
    public static String planDestinationsToJson(List<PlanDestination> planDestinations) {
        JSONObject json = new JSONObject();
        for (PlanDestination planDestination : planDestinations) {
            // The try sits inside the loop, so text that does not parse as an array leaves out
            // only that one key and the rest are still written.
            try {
                json.put(planDestination.name, new JSONArray(planDestination.destinations));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    /**
     * Same as the typed variant with type 0, which means each item keeps the type it was parsed
     * with.
     */
    public static List<DiscoveryItemVO> parseDiscoveryItemList(JSONArray json, int headerId, String headerText) {
        return parseDiscoveryItemListWithType(json, headerId, headerText, 0);
    }

    /**
     * Parses each element with parseDiscoveryItem and tags it with the given section header id and
     * text. A positive type replaces the parsed type of every item.
     */
    public static List<DiscoveryItemVO> parseDiscoveryItemListWithType(JSONArray json, int headerId, String headerText, int type) {
        List<DiscoveryItemVO> items = new ArrayList<DiscoveryItemVO>();
        if (null == json) {
            return items;
        }
        for (int i = 0; i < json.length(); i++) {
            // An element that is not a JSON object gives null here.
            DiscoveryItemVO d = parseDiscoveryItem(json.optJSONObject(i));
            if (type > 0 && null != d) {
                d.type = type;
            }
            if (null != d) {
                d.setHeaderId(headerId);
                d.setHeaderText(headerText);
            }
            // The add is outside the null check, so a null entry still takes a slot and the list
            // length always equals the array length.
            items.add(d);
        }
        return items;
    }

    /**
     * Builds a mixed favourites list and picks the model by the element's type code. POI and
     * user-POI entries become PoiVO through parsePoi, and every other type becomes a Favourite.
     * Both kinds get the same header id and text, so they can be grouped under one section.
     */
    public static List<IFavouriteVO> parseFavouriteList(JSONArray json, int headerId, String headerText) {
        List<IFavouriteVO> items = new ArrayList<IFavouriteVO>();
        if (null == json) {
            return items;
        }
        for (int i = 0; i < json.length(); i++) {
            JSONObject object = json.optJSONObject(i);
            // A missing type reads as 0, so such an entry goes down the Favourite branch unless 0
            // is the POI or user-POI code.
            if (object.optInt("type") != ResourceType.POI.value() && object.optInt("type") != ResourceType.USER_POI.value()) {
                Favourite favourite = parseFavourite(object);
                if (null != favourite) {
                    favourite.setHeaderId(headerId);
                    favourite.setHeaderText(headerText);
                    items.add(favourite);
                }
            } else {
                PoiVO poi = parsePoi(object);
                if (null != poi) {
                    poi.setHeaderId(headerId);
                    poi.setHeaderText(headerText);
                    items.add(poi);
                }
            }
        }
        return items;
    }

    /**
     * Reads up to six result sections keyed "1" to "6": journals, themes, users, POIs, guides and
     * products. Each section stores its "total" as a count and turns its "items" array into a
     * list. A missing section leaves its count and list at the HomeSearchResultVO defaults, and
     * returns null only when the whole input is null.
     */
    public static HomeSearchResultVO parseHomeSearchResult(JSONObject json) {
        if (null == json) {
            return null;
        }
        HomeSearchResultVO homeSearchResultVO = new HomeSearchResultVO();
        JSONObject item1 = json.optJSONObject("1");
        if (null != item1) {
            homeSearchResultVO.journalCount = item1.optInt("total");
            JSONArray journeyItems = item1.optJSONArray("items");
            if (null != journeyItems) {
                int count = journeyItems.length();
                for (int i = 0; i < count; i++) {
                    JSONObject journey = journeyItems.optJSONObject(i);
                    if (null != journey) {
                        // Journal hits are built field by field rather than through
                        // parseDiscoveryItem, so only these keys are read.
                        DiscoveryItemVO itemVO = new DiscoveryItemVO();
                        itemVO.id = journey.optInt("id");
                        itemVO.background_image = journey.optString("background_image");
                        itemVO.title = journey.optString("title");
                        itemVO.type = journey.optInt("type");
                        itemVO.url = journey.optString("url");
                        itemVO.highlights = journey.optString("highlights");
                        homeSearchResultVO.journalList.add(itemVO);
                    }
                }
            }
        }
        JSONObject item2 = json.optJSONObject("2");
        if (null != item2) {
            homeSearchResultVO.themeCount = item2.optInt("total");
            JSONArray themeItems = item2.optJSONArray("items");
            if (null != themeItems) {
                int count = themeItems.length();
                for (int i = 0; i < count; i++) {
                    JSONObject theme = themeItems.optJSONObject(i);
                    if (null != theme) {
                        DiscoveryItemVO itemVO = new DiscoveryItemVO();
                        itemVO.id = theme.optInt("id");
                        // Theme hits keep their picture under "image" rather than
                        // "background_image", and no type is read for them.
                        itemVO.background_image = theme.optString("image");
                        itemVO.title = theme.optString("title");
                        itemVO.url = theme.optString("url");
                        itemVO.highlights = theme.optString("highlights");
                        homeSearchResultVO.themeList.add(itemVO);
                    }
                }
            }
        }
        JSONObject item3 = json.optJSONObject("3");
        if (null != item3) {
            homeSearchResultVO.userCount = item3.optInt("total");
            JSONArray userItems = item3.optJSONArray("items");
            if (null != userItems) {
                int count = userItems.length();
                for (int i = 0; i < count; i++) {
                    JSONObject user = userItems.optJSONObject(i);
                    if (null != user) {
                        // parseUser returns null for an empty object, and that null is still added
                        // to the user list.
                        UserVO userVO = parseUser(user);
                        homeSearchResultVO.userList.add(userVO);
                    }
                }
            }
        }
        JSONObject item4 = json.optJSONObject("4");
        if (null != item4) {
            homeSearchResultVO.poiCount = item4.optInt("total");
            JSONArray poiItems = item4.optJSONArray("items");
            if (null != poiItems) {
                int count = poiItems.length();
                for (int i = 0; i < count; i++) {
                    JSONObject pio = poiItems.optJSONObject(i);
                    // A non-object element gives null from parseLocation and is skipped, so it
                    // adds nothing to either list.
                    Location poi = parseLocation(pio);
                    if (null != poi) {
                        // The POI's images field is JSON array text, and its first element becomes
                        // the cover image. The cover stays null when the array is empty or the
                        // text is not a valid array.
                        String poiStr = null;
                        try {
                            JSONArray poiArray = new JSONArray(poi.images);
                            if (poiArray.length() > 0) {
                                poiStr = poiArray.optString(0);
                            }
                        } catch (JSONException e) {
                            //ignore
                        }
                        // poiImage and poiList are appended together, so index i of poiImage is
                        // always the cover of poiList entry i.
                        homeSearchResultVO.poiImage.add(poiStr);
                        homeSearchResultVO.poiList.add(poi);
                    }
                }
            }
        }
        JSONObject item5 = json.optJSONObject("5");
        if (null != item5) {
            homeSearchResultVO.strategyCount = item5.optInt("total");
            JSONArray strategyItems = item5.optJSONArray("items");
            if (null != strategyItems) {
                int count = strategyItems.length();
                for (int i = 0; i < count; i++) {
                    JSONObject strategy = strategyItems.optJSONObject(i);
                    if (null != strategy) {
                        Guide guide = new Guide();
                        guide.setId(strategy.optInt("id"));
                        guide.setCountry(strategy.optString("country"));
                        guide.setImg(strategy.optString("img"));
                        guide.setName(strategy.optString("name"));
                        guide.setNameEn(strategy.optString("name_en"));
                        guide.setThemeCount(strategy.optInt("theme_count"));
                        guide.setRouteCount(strategy.optInt("route_count"));
                        homeSearchResultVO.guideList.add(guide);
                    }
                }
            }
        }
        JSONObject item6 = json.optJSONObject("6");
        if (null != item6) {
            // The product section is mapped as a whole by Jackson. On an IOException the stack
            // trace is printed and serchProducts keeps its default, while the other sections are
            // still returned.
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                homeSearchResultVO.serchProducts = objectMapper.readValue(item6.toString(), SerchProduct.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return homeSearchResultVO;
    }

    /**
     * Returns null only for a null array. Otherwise it returns a list that leaves out elements
     * that are not JSON objects, so it may be empty.
     */
    public static List<Location> parseLocationList(JSONArray json) {
        if (json == null) {
            return null;
        }
        int count = json.length();
        List<Location> locations = new ArrayList<Location>();
        for (int i = 0; i < count; i++) {
            JSONObject object = json.optJSONObject(i);
            Location location = parseLocation(object);
            if (location != null) {
                locations.add(location);
            }
        }
        return locations;
    }

    /**
     * Each search hit nests its POI fields under "_source". A hit without that object makes
     * parseLocation return null, and that null is added as it is.
     */
    public static List<Location> parseLocationSearchResult(JSONObject json) {
        List<Location> locations = new ArrayList<Location>();
        JSONArray pois = json.optJSONArray("pois");
        int count = pois.length();
        for (int i = 0; i < count; i++) {
            JSONObject poi = pois.optJSONObject(i);
            JSONObject object = poi.optJSONObject("_source");
            locations.add(parseLocation(object));
        }
        return locations;
    }

    /**
     * Maps a POI object onto Location, using the shorter server keys "transport" and "vendor" for
     * the transportation and hotel_vendor fields. min_price comes from optDouble, so it is NaN
     * when the key is absent.
     */
    private static Location parseLocation(JSONObject object) {
        if (object == null) {
            return null;
        }

        Location location = new Location();

        location.poi_id = object.optInt("id");
        location.name = object.optString("name");
        location.name_en = object.optString("name_en");
        location.country = object.optString("country");
        location.province = object.optString("province");
        location.city = object.optString("city");
        location.category = object.optString("category");
        location.address = object.optString("address");
        location.transportation = object.optString("transport");
        location.opening = object.optString("opening");
        location.fee = object.optString("fee");
        location.website = object.optString("website");
        location.baike = object.optString("baike");
        location.duration = object.optString("duration");
        location.dianping = object.optString("dianping");
        location.tips = object.optString("tips");
        location.intro = object.optString("intro");
        location.images = object.optString("images");
        location.hotel_class = object.optInt("hotel_class");
        location.min_price = object.optDouble("min_price");
        location.review_score = object.optString("review_score");
        location.hotel_vendor = object.optString("vendor");
        // Coordinates sit in a nested "location" object. Inside it a missing lat or lon becomes
        // 0.0, and with no such object the Location defaults stay.
        JSONObject gps = object.optJSONObject("location");
        if (gps != null) {
            location.latitude = gps.optDouble("lat", 0.0d);
            location.longitude = gps.optDouble("lon", 0.0d);
        }
        return location;
    }

    /**
     * Returns null for a null or empty array, so callers must handle null as well as a short list.
     * Elements that parse to null, such as empty objects, are skipped.
     */
    public static List<UserVO> parseUserList(JSONArray json) {
        List<UserVO> userList;
        if (null == json || json.length() < 1) {
            return null;
        }
        int count = json.length();
        userList = new ArrayList<UserVO>(count);
        for (int i = 0; i < count; i++) {
            UserVO user = parseUser(json.optJSONObject(i));
            if (user != null) {
                userList.add(user);
            }
        }
        return userList;
    }

    /**
     * Used for journal-style discovery lists. Non-object elements are skipped, and every type of 2
     * or more is collapsed to 3 before the item is stored.
     */
    public static List<DiscoveryItemVO> parseDiscoveryList(JSONArray jsonArray) {
        List<DiscoveryItemVO> discoveryItemVOList = new ArrayList<DiscoveryItemVO>();
        if (null == jsonArray) {
            return discoveryItemVOList;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            DiscoveryItemVO discoveryItemVO = parseDiscoveryItem(jsonArray.optJSONObject(i));
            if (null != discoveryItemVO) {
                // every type from 2 upward is shown as type 3
                if (discoveryItemVO.type >= 2) {
                    discoveryItemVO.type = 3;
                }
                discoveryItemVOList.add(discoveryItemVO);
            }
        }
        return discoveryItemVOList;
    }

    /**
     * Reads the four fields of a plain product card. It has no null check, so callers pass an
     * object they have already checked.
     */
    public static NormalProductV0 parseNormalProduct(JSONObject item) {
        NormalProductV0 normalProductV0 = new NormalProductV0();
        normalProductV0.image = item.optString("image");
        normalProductV0.title = item.optString("title");
        normalProductV0.url = item.optString("url");
        normalProductV0.res_type = item.optInt("res_type");
        return normalProductV0;
    }

    /**
     * Shared element parser for discovery cards, also used by event, index and V2 feed parsing.
     * The server id is written to both id and server_id. Returns null only for a null input.
     */
    public static DiscoveryItemVO parseDiscoveryItem(JSONObject jsonObj) {
        DiscoveryItemVO discoveryItemVO = null;
        if (null == jsonObj) {
            return discoveryItemVO;
        }
        discoveryItemVO = new DiscoveryItemVO();
        discoveryItemVO.hasMask = jsonObj.optBoolean("has_mask");
        discoveryItemVO.id = jsonObj.optInt("id");
        discoveryItemVO.server_id = jsonObj.optInt("id");
        discoveryItemVO.title = jsonObj.optString("title");
        discoveryItemVO.highlights = jsonObj.optString("highlights");
        // Prefers "background_image" and falls back to "image". With neither key present the field
        // keeps its default instead of being set to an empty string.
        if (jsonObj.has("background_image")) {
            discoveryItemVO.background_image = jsonObj.optString("background_image");
        } else if (jsonObj.has("image")) {
            discoveryItemVO.background_image = jsonObj.optString("image");
        }
        discoveryItemVO.url = jsonObj.optString("url");
        discoveryItemVO.event = jsonObj.optString("event");
        discoveryItemVO.destinations = jsonObj.optString("destinations");
        discoveryItemVO.username = jsonObj.optString("username");
        discoveryItemVO.departure_date = jsonObj.optString("departure_date");
        discoveryItemVO.avatar = jsonObj.optString("avatar");
        // res_type is read after type, so it wins when both are present. For example,
        // {"type":1,"res_type":4} ends with type 4. With neither key the DiscoveryItemVO default
        // stays.
        if (jsonObj.has("type")) {
            discoveryItemVO.type = jsonObj.optInt("type");
        }
        if (jsonObj.has("res_type")) {
            discoveryItemVO.type = jsonObj.optInt("res_type");
        }
        discoveryItemVO.duration = jsonObj.optInt("duration");
        discoveryItemVO.locations = jsonObj.optInt("locations");
        discoveryItemVO.user_id = jsonObj.optInt("user_id");
        discoveryItemVO.journalHot = jsonObj.optInt("hot");
        discoveryItemVO.vip = jsonObj.optBoolean("vip");

        return discoveryItemVO;
    }

    /**
     * Returns null both for a null array and for an empty one, not an empty list. Elements that
     * parse to null, such as non-objects or empty objects, are left out.
     */
    public static List<PoiCommentVO> parsePoiCommentList(JSONArray json) {
        if (null != json) {
            int count = json.length();
            if (count != 0) {
                List<PoiCommentVO> poiCommentVOList = new ArrayList<PoiCommentVO>();
                for (int i = 0; i < count; i++) {
                    PoiCommentVO poiCommentVO = parsePoiComment(json.optJSONObject(i));
                    if (poiCommentVO != null) {
                        poiCommentVOList.add(poiCommentVO);
                    }
                }
                return poiCommentVOList;
            }
        }
        return null;
    }

    /**
     * Full product parse that also reads has_mask and discount, unlike parseProductSummary. Price
     * and discount come from optDouble, so they are NaN when missing.
     */
    public static Product parseProduct(JSONObject jsonObj) {
        Product product = null;
        if (jsonObj == null) {
            return product;
        }
        product = new Product();
        product.hasMask = jsonObj.optBoolean("has_mask");
        product.setTitle(jsonObj.optString("title"));
        product.setSubtitle(jsonObj.optString("subtitle"));
        product.setImage(jsonObj.optString("image"));
        product.setPrice(jsonObj.optDouble("price"));
        product.setUrl(jsonObj.optString("url"));
        product.setDiscount(jsonObj.optDouble("discount"));
        product.setUnit(jsonObj.optString("unit"));
        product.setVendor(jsonObj.optString("vendor"));
        product.setProductId(jsonObj.optString("product_id"));
        product.setCity(jsonObj.optString("city"));
        product.setCategory(jsonObj.optString("category"));
        return product;
    }

    /**
     * Returns null for a null or key-less object, which list and feed callers use to drop the
     * entry. The user's "vip" and "intro" are stored as vipUser and userIntro, and "journal" as
     * journalUrl.
     */
    public static PoiCommentVO parsePoiComment(JSONObject json) {
        PoiCommentVO poiCommentVO = null;
        if (null != json && json.keys().hasNext()) {
            poiCommentVO = new PoiCommentVO();
            poiCommentVO.id = json.optInt("id");
            poiCommentVO.desc = json.optString("desc");
            poiCommentVO.topic = json.optString("topic");
            poiCommentVO.topics = json.optString("topics");
            poiCommentVO.images = json.optString("images");
            poiCommentVO.poi_category = json.optString("poi_category");
            poiCommentVO.poi_name = json.optString("poi_name");
            poiCommentVO.username = json.optString("username");
            poiCommentVO.avatar = json.optString("avatar");
            poiCommentVO.url = json.optString("url");
            poiCommentVO.uuid = json.optString("uuid");
            poiCommentVO.poi_id = json.optInt("poi_id");
            poiCommentVO.rating = json.optInt("rating");
            poiCommentVO.likes = json.optInt("likes");
            poiCommentVO.liked = json.optBoolean("liked");
            poiCommentVO.followed = json.optBoolean("followed");
            poiCommentVO.comments = json.optInt("comments");
            poiCommentVO.user_id = json.optInt("user_id");
            poiCommentVO.vipUser = json.optBoolean("vip");
            poiCommentVO.location_uuid = json.optString("location_uuid");
            poiCommentVO.custom_poi_uuid = json.optString("custom_poi_uuid");
            poiCommentVO.userIntro = json.optString("intro");
            poiCommentVO.created_at = json.optString("created_at");
            poiCommentVO.plan_name = json.optString("plan_name");
            poiCommentVO.updated_at = json.optString("updated_at");
            poiCommentVO.journalUrl = json.optString("journal");
            poiCommentVO.city = json.optString("city");
            poiCommentVO.country = json.optString("country");
            // viewStatus is not read from JSON; every parsed comment starts with 1.
            poiCommentVO.viewStatus = 1;

            poiCommentVO.hot = json.optBoolean("hot");
            poiCommentVO.travel_date = json.optString("travel_date");
            poiCommentVO.pintu = json.optBoolean("pintu");
            poiCommentVO.extra_info = json.optString("extra_info");

        }
        return poiCommentVO;
    }

    /**
     * Reads the theme's scalar fields, then its "nodes" POIs and the likes and comments block from
     * the same object.
     */
    public static ThemeVO parseTheme(JSONObject json) {
        ThemeVO vo = new ThemeVO();
        try {
            vo.id = json.optInt("id");
            vo.title = json.optString("title");
            vo.desc = json.optString("desc");
            vo.highlights = json.optString("highlights");
            vo.image = json.optString("image");
            vo.comments = json.optInt("comments");
            vo.favs = json.optInt("favs");
            vo.products = json.optBoolean("products");
            vo.url = json.optString("url");
            JSONArray array = json.optJSONArray("nodes");
            List<PoiVO> nodes = new ArrayList<PoiVO>();
            if (null != array) {
                for (int i = 0; i < array.length(); i++) {
                    // getJSONObject throws on an element that is not an object. The catch below
                    // then prints it, and nodes and likeAndCommentVO stay unset while the fields
                    // already read are still returned.
                    JSONObject obj = array.getJSONObject(i);
                    PoiVO poi = parsePoi(obj);
                    nodes.add(poi);
                }
            }
            vo.nodes = nodes;
            vo.likeAndCommentVO = parseLikeAndComment(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vo;
    }

    /**
     * Lighter product parse without has_mask or discount, and with no null check.
     */
    public static Product parseProductSummary(JSONObject json) {
        Product product = new Product();
        product.setTitle(json.optString("title"));
        product.setSubtitle(json.optString("subtitle"));
        product.setImage(json.optString("image"));
        product.setUrl(json.optString("url"));
        product.setPrice(json.optDouble("price"));
        product.setUnit(json.optString("unit"));
        product.setVendor(json.optString("vendor"));
        product.setProductId(json.optString("product_id"));
        product.setCity(json.optString("city"));
        product.setCategory(json.optString("category"));
        return product;
    }


    /**
     * Reads the route's scalar fields, then its itinerary. The itinerary is an array of days, each
     * an array of POIs, kept as a list of POI lists in day order.
     */
    public static RouteVO parseRoute(JSONObject json) {
        RouteVO vo = new RouteVO();
        try {
            vo.id = json.optInt("id");
            vo.title = json.optString("title");
            vo.desc = json.optString("desc");
            vo.city = json.optString("city");
            vo.days = json.optInt("days");
            vo.pois = json.optInt("pois");
            vo.summary = json.optString("summary");
            vo.highlights = json.optString("highlights");
            vo.audience = json.optString("audience");
            vo.home_image = json.optString("home_image");
            vo.background_image = json.optString("background_image");
            vo.comments = json.optInt("comments");
            vo.favs = json.optInt("favs");
            vo.products = json.optBoolean("products");
            vo.url = json.optString("url");
            vo.departure_date = json.optString("departure_date");
            vo.compact = json.optString("compact");
            vo.average = json.optString("average");
            vo.gowith = json.optString("gowith");
            vo.label = json.optString("label");
            JSONArray array = json.optJSONArray("route");
            List<List<PoiVO>> routes = new ArrayList<List<PoiVO>>();
            if (null != array) {
                for (int i = 0; i < array.length(); i++) {
                    JSONArray dayArray = array.optJSONArray(i);
                    List<PoiVO> pois = new ArrayList<PoiVO>();
                    // A day that is not an array, or a stop that is not an object, throws. The
                    // catch prints it and the route comes back without route, highlights or likes.
                    for (int j = 0; j < dayArray.length(); j++) {
                        JSONObject obj = dayArray.getJSONObject(j);
                        PoiVO poi = parsePoi(obj);
                        pois.add(poi);
                    }
                    routes.add(pois);
                }
            }
            vo.route = routes;
            JSONArray daily_highlights_array = json.optJSONArray("daily_highlights");
            if (null != daily_highlights_array) {
                List<String> daily_highlights = new ArrayList<String>();
                int dayCount = daily_highlights_array.length();
                for (int i = 0; i < dayCount; i++) {
                    String daily_highlight = daily_highlights_array.optString(i);
                    if (!StringUtils2.isBlank(daily_highlight)) {
                        daily_highlights.add(daily_highlight);
                    }
                }
                // Highlights are kept only when there is exactly one non-blank highlight per day.
                // For example, with 3 days and highlights ["a","","c"] only 2 remain, so
                // dailyHighlights is left unset.
                if (null != vo.route && daily_highlights.size() == vo.route.size()) {
                    vo.dailyHighlights = daily_highlights;
                }
            }
            vo.likeAndCommentVO = parseLikeAndComment(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vo;
    }

    /**
     * Copies the title, sub title, description and link of the journal's recommendation block.
     */
    public static JournalRecommendVO parseJournalRecommend(JSONObject json) {
        JournalRecommendVO journalRecommendVO = new JournalRecommendVO();
        journalRecommendVO.setTitle(json.optString("title"));
        journalRecommendVO.setSub_title(json.optString("sub_title"));
        journalRecommendVO.setDesc(json.optString("desc"));
        journalRecommendVO.setUrl(json.optString("url"));
        return journalRecommendVO;
    }

    /**
     * Builds a journal for display. The nested "itinerary" is flattened into one listItems
     * sequence: for each day a JournalItemHeaderVO is followed by that day's location items, so
     * one list can drive a sectioned view. The likes and comments block comes from the same
     * object.
     */
    public static JournalVO parseJournal(JSONObject json) {
        JournalVO vo = new JournalVO();
        try {
            vo.id = json.optInt("id");
            vo.title = json.optString("title");
            vo.summary = json.optString("summary");

            // Each destination object carries its name and a destinations field kept as text. A
            // non-object entry here throws, and the catch below ends the parse.
            if (json.has("destinations")) {
                JSONArray destinationsArray = json.optJSONArray("destinations");
                if (null != destinationsArray) {
                    List<PlanDestination> destinationList = new ArrayList<PlanDestination>();
                    for (int i = 0; i < destinationsArray.length(); i++) {
                        JSONObject object = destinationsArray.optJSONObject(i);
                        PlanDestination planDestination = new PlanDestination();
                        planDestination.destinations = object.optString("destinations");
                        planDestination.name = object.optString("name");
                        destinationList.add(planDestination);
                    }
                    vo.destinations = destinationList;
                }
            }

            if (json.has("recommend")) {
                vo.journalRecommendVO = parseJournalRecommend(json.optJSONObject("recommend"));
            }
            vo.isVipUser = json.optBoolean("vip");
            vo.avatar = json.optString("avatar");
            vo.type = json.optInt("type");
            vo.duration = json.optInt("duration");
            vo.user_id = json.optInt("user_id");
            vo.locations = json.optInt("locations");
            vo.comments = json.optInt("comments");
            vo.favs = json.optInt("favs");
            vo.products = json.optBoolean("products");
            vo.title = json.optString("title");
            vo.username = json.optString("username");
            vo.background_image = json.optString("background_image");
            vo.departure_date = json.optString("departure_date");
            vo.url = json.optString("url");
            vo.intro = json.optString("intro");
            vo.hot = json.optInt("hot");
            vo.compact = json.optString("compact");
            vo.average = json.optString("average");
            vo.gowith = json.optString("gowith");
            vo.label = json.optString("label");
            JSONArray array = json.optJSONArray("itinerary");
            List<ListItem> listItems = new ArrayList<ListItem>();
            // The builder is cleared for each day.
            StringBuilder dayBuilder = new StringBuilder(20);
            if (null != array) {
                int dayCount = array.length();
                for (int dayIndex = 0; dayIndex < dayCount; dayIndex++) {
                    JSONObject dayObject = array.optJSONObject(dayIndex);
                    Date departureDate = null;
                    dayBuilder.setLength(0);
                    // The day's date is the departure date, parsed as yyyy/MM/dd, plus dayIndex
                    // days, so day 0 is the departure day and day 2 is two days after it. With a
                    // blank departure date the header gets no date or weekday.
                    if (!StringUtils2.isBlank(vo.departure_date)) {
                        departureDate = CommonUtils.parseDate(vo.departure_date, "yyyy/MM/dd");
                        departureDate = CommonUtils.addDays(departureDate, dayIndex);
                    }
                    JournalItemHeaderVO header = new JournalItemHeaderVO();
                    // header.day is the zero-based day index, not a calendar day.
                    header.day = dayIndex;
                    if (departureDate != null) {
                        dayBuilder.append(CommonUtils.formatDate(departureDate, "yyyy.MM.dd"));
                        dayBuilder.append(" , ").append(CommonUtils.getWeekdayName(departureDate));
                        header.departureDate = CommonUtils.formatDate(departureDate, "yyyy.MM.dd");
                        header.weekDay = CommonUtils.getWeekdayName(departureDate);
                    }
                    String cityName = dayObject.optString("city");
                    if (!StringUtils2.isBlank(cityName)) {
                        header.destinations = cityName;
                    }
                    header.dailyHighLights = dayObject.optString("desc");
                    listItems.add(header);
                    JSONArray locations = dayObject.optJSONArray("locations");
                    for (int locationIndex = 0; null != locations && locationIndex < locations.length(); locationIndex++) {
                        // getJSONObject throws on a location that is not an object, and that stops
                        // the whole itinerary parse.
                        JournalItemVO journalItemVO = parseJournalItem(locations.getJSONObject(locationIndex));
                        if (journalItemVO.comment != null) {
                            if (journalItemVO.comment instanceof PoiCommentVO) {
                                // A comment inside a journal carries no author of its own, so the
                                // journal's user, link, id and title are copied into it. Its
                                // status is set to 1.
                                PoiCommentVO comment = (PoiCommentVO) journalItemVO.comment;
                                comment.user_id = vo.user_id;
                                comment.username = vo.username;
                                comment.avatar = vo.avatar;
                                comment.status = 1;
                                comment.journalUrl = vo.url;
                                comment.plan_id = vo.id;
                                comment.plan_name = vo.title;

                            }
                        }
                        listItems.add(journalItemVO);
                    }
                }
            }
            vo.listItems = listItems;
            vo.likeAndCommentVO = parseLikeAndComment(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vo;
    }

    /**
     * Converts a stored plan into a ServerPlanVO holding a Plan, one detail item per itinerary
     * stop and the plan's destinations. Returns null for a null or empty object and for any plan
     * whose status is "expired", so expired plans are never turned into local objects.
     */
    public static ServerPlanVO parseServerPlan(JSONObject planObject) {
        ServerPlanVO serverPlanVO = null;
        if (null == planObject || !planObject.keys().hasNext() || "expired".equals(planObject.optString("status"))) {
            return serverPlanVO;
        }
        serverPlanVO = new ServerPlanVO();
        serverPlanVO.subscribed = planObject.optInt("subscribed");
        serverPlanVO.mPlan = new Plan();
        serverPlanVO.mPlan.server_id = planObject.optInt("id");
        serverPlanVO.mPlan.uuid = planObject.optString("uuid");
        serverPlanVO.mPlan.uid = planObject.optInt("user_id");
        serverPlanVO.mPlan.destination = planObject.optString("destination");
        serverPlanVO.mPlan.title = planObject.optString("name");
        serverPlanVO.mPlan.departure_date = planObject.optString("departure");
        serverPlanVO.mPlan.duration = planObject.optInt("duration");
        serverPlanVO.mPlan.cover_name = planObject.optString("cover");
        // The booleans become 1 or 0 because the Plan fields are ints.
        serverPlanVO.mPlan.is_public = planObject.optBoolean("is_public") ? 1 : 0;
        serverPlanVO.mPlan.is_notes_public = planObject.optBoolean("is_notes_public") ? 1 : 0;
        serverPlanVO.mPlan.revision = planObject.optInt("revision");
        serverPlanVO.mPlan.max_revision = planObject.optInt("max_revision");
        serverPlanVO.mPlan.partner_count = planObject.optInt("partner_count");
        serverPlanVO.mPlan.owner = planObject.optString("owner");

        // The itinerary is an array of day arrays. Non-array days and empty or non-object stops
        // are skipped, and the rest are added to mPlanDetailItems in day and stop order.
        JSONArray locationArray = planObject.optJSONArray("itinerary");
        if (locationArray != null && locationArray.length() > 0) {
            JSONArray locationDaysArray;
            JSONObject locationItem;
            int locationDaysCount = locationArray.length();
            int locationDayLen;
            Location location;
            for (int locationDaysIdx = 0; locationDaysIdx < locationDaysCount; locationDaysIdx ++) {
                locationDaysArray = locationArray.optJSONArray(locationDaysIdx);
                if (locationDaysArray != null) {
                    locationDayLen = locationDaysArray.length();
                    for (int locationDayIdx = 0; locationDayIdx < locationDayLen; locationDayIdx ++) {
                        locationItem = locationDaysArray.optJSONObject(locationDayIdx);
                        if (locationItem != null && locationItem.keys().hasNext()) {
                            location = new Location();
                            // Every stop is tied to the plan's server id, not to any plan id
                            // inside the stop.
                            location.plan_id = serverPlanVO.mPlan.server_id;
                            location.uuid = locationItem.optString("uuid");
                            location.alarm_time = locationItem.optString("alarmTime");
                            location.city = locationItem.optString("city");
                            location.detail = locationItem.optString("detail");
                            location.latitude = locationItem.optDouble("latitude");
                            location.longitude = locationItem.optDouble("longitude");
                            location.name = locationItem.optString("name");
                            location.seqofday = locationItem.optInt("seqofday");
                            location.whichday = locationItem.optInt("whichday");
                            location.node_type = locationItem.optInt("node_type");
                            location.visit_begin = locationItem.optString("visitBegin");
                            location.revision = locationItem.optInt("revision");
                            location.useradd = locationItem.optBoolean("useradd") ? 1 : 0;
                            location.poi_id = locationItem.optInt("poi_id");
                            // useradd stays 1 only when the stop is flagged as user-added and has
                            // no poi_id. For example, useradd true with poi_id 42 ends as 0 and is
                            // treated as a map POI.
                            if (location.useradd != 0)
                                location.useradd = location.poi_id == 0 ? 1 : 0;
                            if (location.useradd != 0) {
                                //location.useradd == 1,用户添加
                                location.custom_poi_uuid = locationItem.optString("custom_poi_uuid");
                            } else {
                                //location.useradd != 1,底图
                                LocationUtil2.copyPoiToLocation(location, parsePoi(locationItem.optJSONObject("es_source")));
                            }
                            // Each stop is stored as a PlanDetailItem and not as a Location.
                            serverPlanVO.mPlanDetailItems.add(location.toPlanDetailItem());
                        }
                    }
                }
            }
        }

        // Destinations are tied to the same server id, and a null or empty result adds nothing.
        List<PlanDestination> planDestinations = parsePlanDestinationList(planObject.optJSONArray("plan_destinations"), serverPlanVO.mPlan.server_id);
        if (!CommonUtils.isCollectionEmpty(planDestinations)) {
            serverPlanVO.mDestinations.addAll(planDestinations);
        }
        return serverPlanVO;
    }

    /**
     * Returns null for a null or empty array. Elements that are null or empty objects are left out
     * of the returned list.
     */
    public static List<PlanDestination> parsePlanDestinationList(JSONArray jsonArray, int planId) {
        List<PlanDestination> list = null;
        if (jsonArray != null && jsonArray.length() >= 1) {
            list = new ArrayList<PlanDestination>();
            int len = jsonArray.length();
            PlanDestination planDestination;
            for (int i = 0; i < len; ++i) {
                planDestination = parsePlanDestination(jsonArray.optJSONObject(i), planId);
                if (planDestination != null) {
                    list.add(planDestination);
                }
            }
        }
        return list;
    }

    /**
     * A positive planId from the caller replaces any plan_id in the JSON. A planId of zero or less
     * falls back to the JSON value. Returns null for a null or key-less object.
     */
    public static PlanDestination parsePlanDestination(JSONObject jsonObj, int planId) {
        PlanDestination planDestn = null;
        if (jsonObj != null && jsonObj.keys().hasNext()) {
            planDestn = new PlanDestination();
            if (planId > 0) {
                planDestn.plan_id = planId;
            } else {
                planDestn.plan_id = jsonObj.optInt("plan_id");
            }
            planDestn.name = jsonObj.optString("name");
            planDestn.destinations = jsonObj.optString("destinations");
        }
        return planDestn;
    }

    /**
     * Returns null for a null or key-less object. This lets feed parsing tell a missing user apart
     * from one with blank fields.
     */
    public static UserVO parseUser(JSONObject json) {
        UserVO user = null;
        if (null != json && json.keys().hasNext()) {
            user = new UserVO();
            user.name = json.optString("name");
            // A missing name is forced to the empty string, so user.name is never left null.
            if (TextUtils.isEmpty(user.name)) {
                user.name = "";
            }
            try {
                // getString throws when the key is absent. The swallowed exception leaves avatar
                // at its default instead of the empty string optString would give.
                user.avatar = json.getString("avatar");
            } catch (JSONException e) {

            }
            try {
                // isNull is true both for a missing key and for a JSON null, so intro is only set
                // when a real value is present.
                if (!json.isNull("intro")) {
                    user.intro = json.getString("intro");
                }
            } catch (JSONException e) {

            }
            user.id = json.optInt("id");
            user.gender = json.optInt("gender");
            user.vip = json.optBoolean("vip");
            user.vipIntro = json.optString("vip_intro");
            user.following = json.optInt("following");
            user.follower = json.optInt("follower");
            user.followed = json.optBoolean("followed");
            user.journals = json.optInt("journals");
            user.poi_comments = json.optInt("poi_comments");
            user.phone = json.optString("phone");
            user.subscribed = json.optInt("subscribed");
        }
        return user;
    }

    /**
     * Always returns a list, empty for a null array. A non-object element becomes a null entry
     * because parseComment returns null for it.
     */
    public static List<CommentVO> parseCommentList(JSONArray json) {
        List<CommentVO> res = new ArrayList<CommentVO>();
        if (null != json) {
            for (int i = 0; i < json.length(); i++) {
                res.add(parseComment(json.optJSONObject(i)));
            }
        }
        return res;
    }

    /**
     * Reads the like avatars, the liked flag, the comment count and the newest comments from the
     * same object as the resource they belong to. likes is only set when the key exists, and
     * parseSimpleAvatarList can still give null there for an empty array. Returns null only for a
     * null input.
     */
    public static FindLikeAndCommentVO parseLikeAndComment(JSONObject json) {
        FindLikeAndCommentVO findLikeAndCommentVO = null;
        if (null != json) {
            findLikeAndCommentVO = new FindLikeAndCommentVO();
            if (json.has("likes")) {
                JSONArray array = json.optJSONArray("likes");
                findLikeAndCommentVO.likes = parseSimpleAvatarList(array);
            }
            findLikeAndCommentVO.liked = json.optBoolean("liked");
            findLikeAndCommentVO.comments = json.optInt("comments");
            if (json.has("newest")) {
                findLikeAndCommentVO.newest = JsonParser.parseCommentList(json.optJSONArray("newest"));
            }
        }
        return findLikeAndCommentVO;
    }

    /**
     * Returns null for a null or key-less object, so its list caller drops that entry.
     */
    public static SimpleAvatarVO parseSimpleAvatar(JSONObject json) {
        SimpleAvatarVO simpleAvatarVO = null;
        if (null != json && json.keys().hasNext()) {
            simpleAvatarVO = new SimpleAvatarVO();
            simpleAvatarVO.id = json.optInt("id");
            simpleAvatarVO.avatar = json.optString("avatar");
            simpleAvatarVO.vipUser = json.optBoolean("vip");
            simpleAvatarVO.name = json.optString("name");
            simpleAvatarVO.gender = json.optInt("gender");
            simpleAvatarVO.journals = json.optInt("journals");
            simpleAvatarVO.poi_comments = json.optInt("poi_comments");
            simpleAvatarVO.liked_time = json.optString("liked_time");
        }
        return simpleAvatarVO;
    }


    /**
     * Returns null rather than an empty list when the array is null or empty. That null is what
     * parseLikeAndComment stores as likes.
     */
    public static List<SimpleAvatarVO> parseSimpleAvatarList(JSONArray json) {
        List<SimpleAvatarVO> likes = null;
        if (null == json || json.length() < 1) {
            return likes;
        }
        likes = new ArrayList<SimpleAvatarVO>();
        int count = json.length();
        for (int i = 0; i < count; i++) {
            SimpleAvatarVO userLikes = parseSimpleAvatar(json.optJSONObject(i));
            if (null != userLikes) {
                likes.add(userLikes);
            }
        }
        return likes;
    }


    /**
     * Unlike the user and comment parsers above, an empty object still gives a CommentVO here,
     * with all fields at their opt defaults. Only null gives null.
     */
    public static CommentVO parseComment(JSONObject json) {
        CommentVO comment = null;
        if (null != json) {
            comment = new CommentVO();
            comment.id = json.optInt("id");
            comment.from_id = json.optInt("from_id");
            comment.from_name = json.optString("from_name");
            comment.from_avatar = json.optString("from_avatar");
            comment.vipUser = json.optBoolean("vip");
            comment.content = json.optString("content");
            comment.poi_comment_uuid = json.optString("poi_comment_uuid");
            comment.poi_comment_url = json.optString("poi_comment_url");
            comment.location_name = json.optString("location_name");
            comment.location_name_en = json.optString("location_name_en");
            comment.time = json.optString("time");
            comment.to_id = json.optInt("to_id");
            comment.to_name = json.optString("to_name");
            comment.to_avatar = json.optString("to_avatar");
        }
        return comment;
    }

    /**
     * Location detail for a single POI page. Unlike parseLocation it reads rating, defaulting to
     * 0, and the custom_poi_uuid, created_at and uuid keys, and it does not read hotel fields.
     */
    public static Location parseLocationDetail(JSONObject json) {

        if (json == null) {
            return null;
        }

        Location location = new Location();

        location.poi_id = json.optInt("id");
        location.name = json.optString("name");
        location.name_en = json.optString("name_en");
        location.country = json.optString("country");
        location.province = json.optString("province");
        location.city = json.optString("city");
        location.category = json.optString("category");
        location.address = json.optString("address");
        location.transportation = json.optString("transport");
        location.opening = json.optString("opening");
        location.fee = json.optString("fee");
        location.website = json.optString("website");
        location.baike = json.optString("baike");
        location.duration = json.optString("duration");
        location.dianping = json.optString("dianping");
        location.tips = json.optString("tips");
        location.intro = json.optString("intro");
        location.rating = json.optDouble("rating", 0D);
        location.images = json.optString("images");

        // The "location" object must be present here because this block is entered on has(), and a
        // non-object value would leave gps null.
        if (json.has("location")) {
            JSONObject gps = json.optJSONObject("location");
            location.latitude = gps.optDouble("lat", 0.0d);
            location.longitude = gps.optDouble("lon", 0.0d);
        }
        location.custom_poi_uuid = json.optString("custom_poi_uuid");
        location.created_at = json.optString("created_at");
        location.uuid = json.optString("uuid");


        return location;
    }

    /**
     * Most fields are set only when their key is present, so a PoiVO keeps its defaults for absent
     * keys. This matters because journal items and itinerary stops send only some POI fields.
     * Returns null only for a null input.
     */
    public static PoiVO parsePoi(JSONObject json) {
        PoiVO poi = null;
        if (null == json) {
            return poi;
        }
        poi = new PoiVO();
        if (json.has("id")) {
            poi.poi_id = json.optInt("id");
        }
        if (json.has("name")) {
            poi.name = json.optString("name");
        }
        if (json.has("name_en")) {
            poi.name_en = json.optString("name_en");
        }
        if (json.has("name_py")) {
            poi.name_py = json.optString("name_py");
        }
        if (json.has("country")) {
            poi.country = json.optString("country");
        }
        if (json.has("country_en")) {
            poi.country_en = json.optString("country_en");
        }
        if (json.has("country_py")) {
            poi.country_py = json.optString("country_py");
        }
        if (json.has("province")) {
            poi.province = json.optString("province");
        }
        if (json.has("province_en")) {
            poi.province_en = json.optString("province_en");
        }
        if (json.has("custom_poi_uuid")) {
            poi.custom_poi_uuid = json.optString("custom_poi_uuid");
        }
        if (json.has("uuid")) {
            poi.uuid = json.optString("uuid");
        }
        if (json.has("province_py")) {
            poi.province_py = json.optString("province_py");
        }
        if (json.has("city")) {
            poi.city = json.optString("city");
        }
        if (json.has("city_en")) {
            poi.city_en = json.optString("city_en");
        }
        if (json.has("city_py")) {
            poi.city_py = json.optString("city_py");
        }
        if (json.has("query")) {
            poi.query = json.optString("query");
        }
        if (json.has("query_ws")) {
            poi.query_ws = json.optString("query_ws");
        }
        if (json.has("category")) {
            poi.category = json.optString("category");
        }
        if (json.has("address")) {
            poi.address = json.optString("address");
        }
        if (json.has("transport")) {
            poi.transport = json.optString("transport");
        }
        if (json.has("opening")) {
            poi.opening = json.optString("opening");
        }
        if (json.has("fee")) {
            poi.fee = json.optString("fee");
        }
        if (json.has("duration")) {
            poi.duration = json.optString("duration");
        }
        if (json.has("website")) {
            poi.website = json.optString("website");
        }
        if (json.has("baike")) {
            poi.baike = json.optString("baike");
        }
        if (json.has("dianping")) {
            poi.dianping = json.optString("dianping");
        }
        if (json.has("rank")) {
            poi.rank = json.optInt("rank");
        }
        if (json.has("star")) {
            poi.star = json.optInt("star");
        }
        if (json.has("status")) {
            poi.status = json.optInt("status");
        }
        // images is always a fresh list, empty when the key is absent, so callers can iterate it
        // without a null check.
        poi.images = new ArrayList<String>();
        if (json.has("images")) {
            JSONArray array = json.optJSONArray("images");
            for (int i = 0; i < array.length(); i++) {
                poi.images.add(array.optString(i));
            }
        }
        if (json.has("location")) {
            JSONObject location = json.optJSONObject("location");
            // lat and lon come from optDouble without a fallback, so they become NaN if missing
            // inside the location object.
            poi.lat = location.optDouble("lat");
            poi.lon = location.optDouble("lon");
        }
        if (json.has("tips")) {
            poi.tips = json.optString("tips");
        }
        if (json.has("intro")) {
            poi.intro = json.optString("intro");
        }

        if (json.has("img")) {
            poi.img = json.optString("img");
        }
        if (json.has("arrival_time")) {
            poi.arrival_time = json.optString("arrival_time");
        }
        if (json.has("note")) {
            poi.note = json.optString("note");
        }
        // These four text fields and the counts below are always assigned, so they read as empty
        // strings or zero when their keys are absent.
        poi.headline = json.optString("headline");
        poi.cfb_say = json.optString("cfb_say");
        poi.visit_guide = json.optString("visit_guide");
        poi.arrival_guide = json.optString("arrival_guide");
        if (json.has("image_index")) {
            poi.image_index = json.optString("image_index");
        }
        poi.favs = json.optInt("favs");
        poi.faved = json.optBoolean("faved");
        poi.adds = json.optInt("adds");

        return poi;

    }

    /**
     * The same object holds both the POI fields and an optional nested "comment". The POI is
     * parsed from the whole object. The comment's POI name, category, id and custom uuid are then
     * overwritten from that POI, so they match the POI shown beside it whatever the comment itself
     * carried.
     */
    public static JournalItemVO parseJournalItem(JSONObject json) {
        JournalItemVO journalItemVO = new JournalItemVO();
        PoiVO poiVO = JsonParser.parsePoi(json);
        String poi_name="";
        String poi_category="";
        if (null != poiVO) {
            journalItemVO.poi = poiVO;
            poi_name=poiVO.getName();
            poi_category=poiVO.getCategory();
        }
        journalItemVO.rating = json.optInt("rating");
        PoiCommentVO comment = null;
        if (json.has("comment")) {
            comment = parsePoiComment(json.optJSONObject("comment"));
        }

        if (comment != null) {
            comment.poi_name = poi_name;
            comment.poi_category = poi_category;
            if (poiVO != null) {
                comment.poi_id = poiVO.poi_id;
                comment.custom_poi_uuid = poiVO.custom_poi_uuid;
            }
            journalItemVO.comment = comment;

        }
        return journalItemVO;
    }

    /**
     * The destinations array is kept as its JSON text rather than as a list.
     */
    public static DestinationVO parseDestination(JSONObject json) {
        DestinationVO destinationVO = new DestinationVO();
        destinationVO.name = json.optString("name");
        destinationVO.hot = json.optInt("hot");
        destinationVO.destinations = json.optJSONArray("destinations").toString();
        return destinationVO;
    }

    /**
     * Returns null for a null or empty array. It maps each object's uuid to its created_at, and
     * when a uuid repeats the later created_at replaces the earlier one.
     */
    public static Map<String, String> parseUuidCreatedAtMap(JSONArray json) {
        Map<String, String> map = null;
        if (null == json || json.length() < 1) {
            return map;
        } else {
            map = new HashMap<String, String>();
        }
        int count = json.length();
        for (int i = 0; i < count; i++) {
            JSONObject item = json.optJSONObject(i);
            if (null != item) {
                String uuid = item.optString("uuid");
                String created_at = item.optString("created_at");
                if (null != uuid && null != created_at) {
                    map.put(uuid, created_at);
                }
            }
        }
        return map;
    }

    /**
     * This payload uses camelCase keys such as resourceId and backgroundImage, unlike the
     * snake_case used elsewhere. Returns null only for a null input.
     */
    public static Favourite parseFavourite(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        Favourite favourite = new Favourite();
        favourite.type = jsonObject.optInt("type");
        favourite.title = jsonObject.optString("title");
        favourite.subtitle = jsonObject.optString("subtitle");
        favourite.resourceId = jsonObject.optString("resourceId");
        favourite.backgroundImage = jsonObject.optString("backgroundImage");
        favourite.created_at = jsonObject.optString("created_at");
        return favourite;
    }

    /**
     * Builds one item per day. Each item holds a date split into year, month and day, plus
     * parallel arrays of image and link slots. The list starts with a capacity of 10, but it holds
     * one entry per non-null element.
     */
    public static List<DailyPoiCommentsListItemVO> parseDailyPoiCommentsList(JSONArray json) {
        List<DailyPoiCommentsListItemVO> list = new ArrayList<DailyPoiCommentsListItemVO>(10);
        if (null != json) {
            int count = json.length();
            for (int i = 0; i < count; i++) {
                JSONObject item = json.optJSONObject(i);
                if (null != item) {
                    DailyPoiCommentsListItemVO itemVO = new DailyPoiCommentsListItemVO();
                    String time = item.optString("time");
                    if (null != time) {
                        Date date = CommonUtils.parseDate(time, "yyyy-MM-dd");
                        if (null != date) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(date.getTime());
                            itemVO.year = calendar.get(Calendar.YEAR);
                            // Calendar.MONTH counts from zero, so the 1 makes January 1.
                            itemVO.month = calendar.get(Calendar.MONTH) + 1;
                            itemVO.day = calendar.get(Calendar.DAY_OF_MONTH);;
                        }
                    }
                    JSONArray data = item.optJSONArray("data");
                    if (null != data) {
                        int dataCount = data.length();
                        // fill the slots from the end when there are fewer entries than slots
                        int startIndex = itemVO.images.length - dataCount;
                        startIndex = startIndex < 0 ? 0 : startIndex;
                        for (int index = 0; index < dataCount && index < itemVO.images.length; index++) {
                            JSONObject dataObj = data.optJSONObject(index);
                            if (null != dataObj) {
                                itemVO.urls[index + startIndex] = dataObj.optString("url");
                                itemVO.images[index + startIndex] = dataObj.optString("image");
                            }
                        }
                    }
                    list.add(itemVO);
                }
            }
        }
        return list;
    }

    /**
     * Reads the event's display, share and action fields, then its nested lists. Routes and themes
     * become discovery cards and "others" becomes albums. Each list field stays unset when its key
     * is missing. Returns null only for a null input.
     */
    public static EventVO parseEvent(JSONObject json) {
        if (null == json) {
            return null;
        }
        EventVO eventVO = new EventVO();
        eventVO.hasMask = json.optBoolean("has_mask");
        eventVO.showExtPanel = json.optBoolean("show_ext_panel");
        eventVO.liked = json.optBoolean("liked");
        eventVO.likesCount = json.optInt("likes_count");
        eventVO.commentsCount = json.optInt("comments_count");
        eventVO.image1 = json.optString("image1");
        eventVO.image2 = json.optString("image2");
        eventVO.type = json.optInt("type");
        eventVO.name = json.optString("name");
        eventVO.url = json.optString("url");
        eventVO.commentsAction = json.optString("comments_action");
        eventVO.comments = json.optBoolean("comments");
        eventVO.share = json.optBoolean("share");
        eventVO.action = json.optBoolean("action");
        eventVO.actionName = json.optString("action_name");
        eventVO.action = json.optBoolean("action");
        eventVO.actionUrl = json.optString("actionUrl");
        eventVO.actionType = json.optInt("actionType");
        eventVO.shareTitle = json.optString("share_title");
        eventVO.shareText = json.optString("share_text");
        eventVO.shareImage = json.optString("share_image");
        eventVO.eventUrl = json.optString("event_url");
        eventVO.shareUrl = json.optString("share_url");

        JSONArray routes = json.optJSONArray("routes");
        if (null != routes) {
            eventVO.routes = new ArrayList<DiscoveryItemVO>();
            for (int i = 0; i < routes.length(); i++) {
                DiscoveryItemVO d = parseDiscoveryItem(routes.optJSONObject(i));
                if (null != d) {
                    // Route types of 2 and above collapse to 3, as in the journal lists, and every
                    // route is filed under header 1 with a fixed label.
                    if (d.type >= 2) {
                        d.type = 3;
                    }
                    d.setHeaderId(1);
                    d.setHeaderText("行程");
                    eventVO.routes.add(d);
                }
            }
        }
        JSONArray themes = json.optJSONArray("themes");
        if (null != themes) {
            eventVO.themes = new ArrayList<DiscoveryItemVO>();
            for (int i = 0; i < themes.length(); i++) {
                DiscoveryItemVO d = parseDiscoveryItem(themes.optJSONObject(i));
                if (null != d) {
                    // Themes are forced to type 2 and header 2 whatever their JSON says, and no
                    // header text is set.
                    d.type = 2;
                    d.setHeaderId(2);
                    eventVO.themes.add(d);
                }
            }
        }
        JSONArray albums = json.optJSONArray("others");
        if (null != albums) {
            eventVO.others = parseAlbumList(albums);
        }
        return eventVO;
    }

    /**
     * Fills the V1 discovery page from separate arrays: keywords, journals, events, topics, tags,
     * a reduced POI-comment card list, one collection block and themes. Each array is optional, so
     * a missing one leaves the default collection in DiscoveryIndexVO unchanged.
     */
    public static DiscoveryIndexVO parseDiscoveryIndex(JSONObject json) {
        if (null == json) {
            return null;
        }
        DiscoveryIndexVO discoveryIndexVO = new DiscoveryIndexVO();
        discoveryIndexVO.mNewFeedCount = json.optInt("new_feed_count");
        JSONArray keywords = json.optJSONArray("keywords");
        if (null != keywords) {
            int count = keywords.length();
            for (int i = 0; i < count; i++) {
                String keyword = keywords.optString(i);
                if (!StringUtils2.isBlank(keyword)) {
                    discoveryIndexVO.keywords.add(keyword);
                }
            }
        }
        JSONArray journals = json.optJSONArray("journals");
        if (null != journals && journals.length() > 0) {
            int journalsCount = journals.length();
            for (int i = 0; i < journalsCount; i++) {
                DiscoveryItemVO discoveryItemVO = parseDiscoveryItem(journals.optJSONObject(i));
                if (null != discoveryItemVO) {
                    // every type from 2 upward is shown as type 3
                    if (discoveryItemVO.type >= 2) {
                        discoveryItemVO.type = 3;
                    }
                    discoveryIndexVO.journals.add(discoveryItemVO);
                }
            }
        }
        JSONArray events = json.optJSONArray("events");
        if (null != events) {
            int count = events.length();
            for (int i = 0; i < count; i++) {
                EventVO eventVO = parseEvent(events.optJSONObject(i));
                if (eventVO != null) {
                    discoveryIndexVO.events.add(eventVO);
                }
            }
        }
        JSONArray topics = json.optJSONArray("topics");
        if (null != topics) {
            int count = topics.length();
            for (int i = 0; i < count; i++) {
                TopicVO topicVO = parseTopic(topics.optJSONObject(i));
                if (topicVO != null) {
                    // Topics are added to the events list, so that list holds both EventVO and
                    // TopicVO entries in that order.
                    discoveryIndexVO.events.add(topicVO);
                }
            }
        }
        JSONArray tags_json = json.optJSONArray("tags");
        if (null != tags_json) {
            List<TagVO> tagsList = new ArrayList<TagVO>();
            for (int i = 0; i < tags_json.length(); i++) {
                // Tag elements are not null-checked before their fields are read.
                JSONObject object = tags_json.optJSONObject(i);
                TagVO t = new TagVO();
                t.image = object.optString("image");
                t.name = object.optString("name");
                tagsList.add(t);
            }
            discoveryIndexVO.tags = tagsList;
        }
        JSONArray poiComments = json.optJSONArray("poi_comments");
        if (null != poiComments && poiComments.length() > 0) {
            int poiCommentSize = poiComments.length();
            for (int i = 0; i < poiCommentSize; i++) {
                JSONObject poiCommentJson = poiComments.optJSONObject(i);
                if (null != poiCommentJson) {
                    // These cards are built directly rather than through parsePoiComment. The
                    // picture goes into background and the user name is read from "user_name".
                    PoiCommentVO poiCommentVO = new PoiCommentVO();
                    poiCommentVO.background = poiCommentJson.optString("image");
                    poiCommentVO.url = poiCommentJson.optString("url");
                    poiCommentVO.desc = poiCommentJson.optString("desc");
                    poiCommentVO.topic = poiCommentJson.optString("topic");
                    poiCommentVO.poi_name = poiCommentJson.optString("poi_name");
                    poiCommentVO.username = poiCommentJson.optString("user_name");
                    poiCommentVO.avatar = poiCommentJson.optString("avatar");
                    discoveryIndexVO.poiComments.add(poiCommentVO);
                }
            }
        }
        JSONObject collectionsJSONObject = json.optJSONObject("collections");
        if (null != collectionsJSONObject) {
            DiscoveryCollectionsVO discoveryCollectionsVO = new DiscoveryCollectionsVO();
            discoveryCollectionsVO.name = collectionsJSONObject.optString("name");
            discoveryCollectionsVO.url = collectionsJSONObject.optString("url");
            JSONArray dataJsonArray = collectionsJSONObject.optJSONArray("data");
            if (null != dataJsonArray) {
                int dataCount = dataJsonArray.length();
                for (int i = 0; i < dataCount; i++) {
                    JSONObject item = dataJsonArray.optJSONObject(i);
                    if (null != item) {
                        // Collection entries use "dest" for destinations and "image" for the
                        // picture.
                        DiscoveryItemVO itemVO = new DiscoveryItemVO();
                        itemVO.id = item.optInt("id");
                        itemVO.type = item.optInt("type");
                        itemVO.event = item.optString("event");
                        itemVO.title = item.optString("title");
                        itemVO.background_image = item.optString("image");
                        itemVO.url = item.optString("url");
                        itemVO.destinations = item.optString("dest");
                        discoveryCollectionsVO.discoveryCollectionItems.add(itemVO);
                    }
                }
            }
            discoveryIndexVO.discoveryCollectionsVO = discoveryCollectionsVO;
        }
        JSONArray themes = json.optJSONArray("themes");
        if (null != themes) {
            int count = themes.length();
            for (int i = 0; i < count; i++) {
                JSONObject themeObj = themes.optJSONObject(i);
                if (null != themeObj) {
                    // Themes get fixed type 2 from parseThemeItem.
                    DiscoveryItemVO themeItem = parseThemeItem(themeObj);
                    discoveryIndexVO.themes.add(themeItem);
                }
            }
        }
        return discoveryIndexVO;
    }

    /**
     * Always returns a list, empty for null, and drops blank strings. parseStringArray keeps
     * blanks and returns null for a null array.
     */
    public static List<String> parseNonBlankStringList(JSONArray jsonArray) {
        List<String> results = new ArrayList<String>();
        if (null == jsonArray) {
            return results;
        }
        int len = jsonArray.length();
        String row;
        for (int i = 0; i < len; ++i) {
            row = jsonArray.optString(i);
            if (!StringUtils2.isBlank(row)) {
                results.add(row);
            }
        }
        return results;
    }

    /**
     * Builds the V2 discovery feed. "items" are dispatched by res_type to album, topic, event,
     * product, discovery card or normal product parsers. Unknown codes are dropped. "banners" use
     * banner_type before res_type. Returns null only for a null input.
     */
    public static DiscoveryIndexVOV2 parseDiscoveryIndexV2(JSONObject json) {
        if (null == json) {
            return null;
        }
        DiscoveryIndexVOV2 discoveryIndexVOV2 = new DiscoveryIndexVOV2();
        JSONArray jsonArray = json.optJSONArray("items");
        if (null != jsonArray && jsonArray.length() > 0) {
            int count = jsonArray.length();
            Object object;
            JSONObject itemJsonObj;
            for (int i = 0; i < count; i++) {
                itemJsonObj = jsonArray.optJSONObject(i);
                if (null != itemJsonObj) {
                    object = null;
                    // A missing res_type reads as 0, which falls to the drop case unless 0 matches
                    // one of these codes.
                    if (ResourceType.ALBUM.value() == itemJsonObj.optInt("res_type")) {
                        object = parseAlbum(itemJsonObj);
                    } else if (ResourceType.TOPIC.value() == itemJsonObj.optInt("res_type")) {
                        object = parseTopic(itemJsonObj);
                    } else if (ResourceType.EVENT.value() == itemJsonObj.optInt("res_type")) {
                        object = parseEvent(itemJsonObj);
                    } else if (ResourceType.ORDER.value() == itemJsonObj.optInt("res_type")) {
                        object = parseProduct(itemJsonObj);
                    } else if (itemJsonObj.optInt("res_type") == ResourceType.ROUTE.value() || itemJsonObj.optInt("res_type") == ResourceType.JOURNAL.value() || itemJsonObj.optInt("res_type") == ResourceType.THEME.value()) {
                        object = parseDiscoveryItem(itemJsonObj);
                    }else if (itemJsonObj.optInt("res_type") == ResourceType.NORMALPRODUCT.value()){
                        object = parseNormalProduct(itemJsonObj);
                    }
                    if (null != object) {
                        ((List) discoveryIndexVOV2.items).add(object);
                    }
                }
            }
        }
        jsonArray = json.optJSONArray("banners");
        if (null != jsonArray) {
            int bannerSize = jsonArray.length();
            Object banner;
            JSONObject bannerJsonObj;
            for (int i = 0; i < bannerSize; i++) {
                bannerJsonObj = jsonArray.optJSONObject(i);
                if (null == bannerJsonObj) {
                    continue;
                }
                // banner_type 1 means event and 2 means topic. Only when neither matches does
                // res_type pick a product or a route, journal or theme card. Any other banner is
                // skipped.
                if (1 == bannerJsonObj.optInt("banner_type")) {
                    banner = parseEvent(jsonArray.optJSONObject(i));
                    if (null != banner) {
                        discoveryIndexVOV2.banners.add((EventVO) banner);
                    }
                } else if (2 == bannerJsonObj.optInt("banner_type")) {
                    banner = parseTopic(jsonArray.optJSONObject(i));
                    if (null != banner) {
                        discoveryIndexVOV2.banners.add((TopicVO) banner);
                    }
                } else if (bannerJsonObj.has("res_type")) {
                    if (bannerJsonObj.optInt("res_type") == ResourceType.ORDER.value()) {
                        banner = parseProduct(bannerJsonObj);
                        if (null != banner) {
                            discoveryIndexVOV2.banners.add((Product) banner);
                        }
                    } else if (bannerJsonObj.optInt("res_type") == ResourceType.ROUTE.value() || bannerJsonObj.optInt("res_type") == ResourceType.JOURNAL.value() || bannerJsonObj.optInt("res_type") == ResourceType.THEME.value()) {
                        banner = parseDiscoveryItem(bannerJsonObj);
                        if (null != banner) {
                            discoveryIndexVOV2.banners.add((DiscoveryItemVO) banner);
                        }
                    }
                }
            }
        }
        return discoveryIndexVOV2;
    }

    /**
     * Theme cards are always type 2 and take their picture from "image". Returns null only for a
     * null input.
     */
    private static DiscoveryItemVO parseThemeItem(JSONObject themeObj) {
        if (null != themeObj) {
            DiscoveryItemVO discoveryItemVO = new DiscoveryItemVO();
            discoveryItemVO.type = 2;
            discoveryItemVO.id = themeObj.optInt("id");
            discoveryItemVO.title = themeObj.optString("title");
            discoveryItemVO.highlights = themeObj.optString("highlights");
            discoveryItemVO.background_image = themeObj.optString("image");
            discoveryItemVO.url = themeObj.optString("url");
            return discoveryItemVO;
        }
        return null;
    }

    /**
     * Albums are tagged with type 9 so they can be told apart from other cards in the mixed items
     * list.
     */
    private static DiscoveryAlbumVO parseAlbum(JSONObject albumObject) {
        if (null != albumObject) {
            DiscoveryAlbumVO discoveryAlbumVO = new DiscoveryAlbumVO();
            discoveryAlbumVO.type = 9;
            discoveryAlbumVO.routesCount = albumObject.optInt("routes_count");
            discoveryAlbumVO.themesCount = albumObject.optInt("themes_count");
            discoveryAlbumVO.name = albumObject.optString("name");
            discoveryAlbumVO.image = albumObject.optString("image");
            discoveryAlbumVO.url = albumObject.optString("url");
            discoveryAlbumVO.shareUrl = albumObject.optString("share_url");
            discoveryAlbumVO.hasMask = albumObject.optBoolean("has_mask");
            return discoveryAlbumVO;
        }
        return null;
    }

    /**
     * Each element becomes a tag category with its name and two images, plus the strings in its
     * "data" array. A missing data array gives a null items list.
     */
    public static List<TagTotalVO> parseTagTotalList(JSONArray json) {
        List<TagTotalVO> tagTotalVOs = new ArrayList<TagTotalVO>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                TagTotalVO tagTotalVO = new TagTotalVO();
                TagCategoryVO tagCategoryVO = new TagCategoryVO();
                JSONObject object = json.optJSONObject(i);
                tagTotalVO.items = parseStringArray(object.optJSONArray("data"));
                tagCategoryVO.image = object.optString("image");
                tagCategoryVO.image1 = object.optString("image1");
                tagCategoryVO.name = object.optString("name");
                tagTotalVO.tagCategoryVO = tagCategoryVO;
                tagTotalVOs.add(tagTotalVO);
            }
        }

        return tagTotalVOs;
    }

    /**
     * Keeps every element as optString gives it, blanks included. Returns null rather than an
     * empty list for a null array.
     */
    public static List<String> parseStringArray(JSONArray array) {
        List<String> list = null;
        if (null != array) {
            list = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                String st = array.optString(i);
                list.add(st);
            }
        }
        return list;
    }

    /**
     * The album title is read from the "name" key.
     */
    public static List<AlbumVO> parseAlbumList(JSONArray json) {
        List<AlbumVO> list = new ArrayList<AlbumVO>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject object = json.optJSONObject(i);
                AlbumVO albumVO = new AlbumVO();
                albumVO.themes_count = object.optInt("themes_count");
                albumVO.routes_count = object.optInt("routes_count");
                albumVO.title = object.optString("name");
                albumVO.url = object.optString("url");
                albumVO.image = object.optString("image");
                albumVO.share_url = object.optString("share_url");
                list.add(albumVO);
            }
        }
        return list;
    }

    /**
     * Returns null for a null or empty array. Elements that parseFeedItem rejects are left out, so
     * the list can be shorter than the array or empty.
     */
    public static List<FeedItemVO> parseFeedItemList(JSONArray json) {
        List<FeedItemVO> res = null;
        if (null == json || json.length() < 1) {
            return res;
        }
        int count = json.length();
        res = new ArrayList<FeedItemVO>(count);
        for (int i = 0; i < count; i++) {
            FeedItemVO item = parseFeedItem(json.optJSONObject(i));
            if (null != item) {
                res.add(item);
            }
        }
        return res;
    }

    /**
     * Same null and skip rules as parseFeedItemList, applied to discovery feed items.
     */
    public static List<FeedDiscoveryItemVO> parseFeedDiscoveryItemList(JSONArray json) {
        List<FeedDiscoveryItemVO> res = null;
        if (null == json || json.length() < 1) {
            return res;
        }
        int count = json.length();
        res = new ArrayList<FeedDiscoveryItemVO>(count);
        for (int i = 0; i < count; i++) {
            FeedDiscoveryItemVO item = parseFeedDiscoveryItem(json.optJSONObject(i));
            if (null != item) {
                res.add(item);
            }
        }
        return res;
    }

    /**
     * Returns null for a null or empty array. Non-object elements are skipped.
     */
    public static List<TopicVO> parseTopicList(JSONArray json) {
        if (null == json || json.length() < 1) {
            return null;
        }
        int count = json.length();
        List<TopicVO> res = new ArrayList<TopicVO>();
        for (int i = 0; i < count; ++i) {
            TopicVO topicVO = parseTopic(json.optJSONObject(i));
            if (null != topicVO) {
                res.add(topicVO);
            }
        }
        return res;
    }

    /**
     * Each element is a plain topic name rather than an object. Blank names are dropped through
     * parseTopicByName.
     */
    public static List<TopicVO> parseTopicNameList(JSONArray json) {
        if (null == json || json.length() < 1) {
            return null;
        }
        int count = json.length();
        List<TopicVO> res = new ArrayList<TopicVO>();
        for (int i = 0; i < count; ++i) {
            TopicVO topicVO = parseTopicByName(json.optString(i));
            if (null != topicVO) {
                res.add(topicVO);
            }
        }
        return res;
    }

    /**
     * Builds a TopicVO that holds only its name, and returns null for a blank name.
     */
    public static TopicVO parseTopicByName(String name) {
        if (StringUtils2.isBlank(name)) {
            return null;
        }
        TopicVO topicVO = new TopicVO();
        topicVO.mName = name;
        return topicVO;
    }

    /**
     * Reads the topic's id, name, description, image, link and the hasHot and has_mask flags. The
     * hot flag is read from the camelCase key "hasHot".
     */
    public static TopicVO parseTopic(JSONObject object) {
        TopicVO topicVO = null;
        if (null == object) {
            return topicVO;
        }
        topicVO = new TopicVO();
        topicVO.mId = object.optInt("id");
        topicVO.mName = object.optString("name");
        topicVO.mDesc = object.optString("desc");
        topicVO.mImage = object.optString("image");
        topicVO.mUrl = object.optString("url");
        topicVO.hasHot = object.optBoolean("hasHot");
        topicVO.hasMask = object.optBoolean("has_mask");
        return topicVO;
    }

    /**
     * Parses one activity-feed entry. Time and type default to -1 when absent. The type decides
     * which payload is read. Returns null for an unknown type, a null or empty object, or a
     * payload that fails the checks below, so the list parsers drop it.
     */
    public static FeedItemVO parseFeedItem(JSONObject json) {
        if (null == json || !json.keys().hasNext()) {
            return null;
        }
        FeedItemVO item = new FeedItemVO();
        item.id = json.optInt("id");
        item.time = json.optLong("time", -1L);
        item.user = parseUser(json.optJSONObject("user"));
        item.type = json.optInt("type", -1);

        if (item.type == ResourceType.POI_COMMENT.value()) {
            item.poiCommentVO = parsePoiComment(json.optJSONObject("payload"));

            // A POI-comment feed entry without a usable payload is dropped.
            if (null == item.poiCommentVO) {
                return null;
            }
            item.subType = json.optInt("sub_type", -1);

            // Like and repost entries only make sense with the acting user, so without one the
            // entry is dropped.
            if ((item.subType == FeedSubType.SUB_TYPE_LIKE.value() || item.subType == FeedSubType.SUB_TYPE_REPOST.value()) && null == item.user) {
                return null;
            }
        } else if (item.type == ResourceType.USER.value()) {
            List<UserVO> userVOList = parseUserList(json.optJSONArray("payload"));
            // A user feed needs at least one parsed user, and parseUserList gives null for an
            // empty payload.
            if (CommonUtils.isCollectionEmpty(userVOList)) {
                return null;
            }
            item.users.addAll(userVOList);
        } else if (item.type == ResourceType.JOURNAL.value()) {
            // Journal, topic and event entries hand the whole feed object, not just a payload, to
            // Jackson.
            item.poiJournal = parsePoiJournal(json);
        } else if (item.type == ResourceType.TOPIC.value()) {
            item.poiTopic = parsePoiTopic(json);
        } else if (item.type == ResourceType.EVENT.value()) {
            item.poiEvent = parsePoiEvent(json);
        } else {
            return null;
        }
        return item;
    }

    /**
     * Maps the whole object with Jackson. On failure it logs and returns an empty PoiJournal
     * instead of null, so the feed item still shows.
     */
    private static PoiJournal parsePoiJournal(JSONObject json) {

        ObjectMapper objectMapper = new ObjectMapper();
        PoiJournal poiJournal = null;
        try {
            poiJournal = objectMapper.readValue(json.toString(), PoiJournal.class);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.debug("TAG", "error:" + e.getMessage());

            poiJournal = new PoiJournal();
        }
        return poiJournal;

    }

    /**
     * Same Jackson mapping and empty-object fallback as parsePoiJournal, for topics.
     */
    private static PoiTopic parsePoiTopic(JSONObject json) {
        PoiTopic poiTopic;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            poiTopic = objectMapper.readValue(json.toString(), PoiTopic.class);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.debug("TAG", "error:" + e.getMessage());
            poiTopic = new PoiTopic();
        }
        return poiTopic;
    }

    /**
     * Same Jackson mapping and empty-object fallback, for events.
     */
    private static PoiEvent parsePoiEvent(JSONObject json) {
        PoiEvent poiEvent;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            poiEvent = objectMapper.readValue(json.toString(), PoiEvent.class);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.debug("TAG", "error:" + e.getMessage());
            poiEvent = new PoiEvent();
        }
        return poiEvent;
    }


    /**
     * Returns null for a null or empty object. The "pc" comment list is read only for POI-comment
     * types, and parsePoiCommentList may give null for an empty list. The "poi" object is read for
     * every type.
     */
    public static FeedDiscoveryItemVO parseFeedDiscoveryItem(JSONObject json) {
        if (null == json || !json.keys().hasNext()) {
            return null;
        }
        FeedDiscoveryItemVO item = new FeedDiscoveryItemVO();
        item.id = json.optInt("id");
        item.time = json.optLong("time", -1L);
        item.type = json.optInt("type", -1);
        if (item.type == ResourceType.POI_COMMENT.value()) {
            item.poiCommentList = parsePoiCommentList(json.optJSONArray("pc"));
        }
        item.poi = parsePoi(json.optJSONObject("poi"));
        return item;
    }

    /**
     * The topic's own fields come from the top-level object, and its "data" comments are wrapped
     * as feed items. Returns null for a null or empty object.
     */
    public static TopicDetailListVO parseTopicDetailList(JSONObject json) {
        if (null == json || !json.keys().hasNext()) {
            return null;
        }
        TopicDetailListVO topicDetailListVO = new TopicDetailListVO();
        topicDetailListVO.mTopicVO = parseTopic(json);
        List<FeedItemVO> list = parseFeedItemsFromComments(json.optJSONArray("data"));
        if (!CommonUtils.isCollectionEmpty(list)) {
            topicDetailListVO.mFeedList.addAll(list);
        }
        return topicDetailListVO;
    }

    /**
     * Returns null for a null or empty array. The check matters because parsePoiCommentList also
     * returns null for those cases, which would break the size call. Each comment becomes a
     * POI-comment feed item with no user and no time set.
     */
    public static List<FeedItemVO> parseFeedItemsFromComments(JSONArray json) {
        List<FeedItemVO> feedItemVOList = null;
        if (null == json || json.length() < 1) {
            return feedItemVOList;
        }
        List<PoiCommentVO> commentVOList = parsePoiCommentList(json);
        int count = commentVOList.size();
        feedItemVOList = new ArrayList<FeedItemVO>(count);
        FeedItemVO feedItemVO;
        PoiCommentVO comment;
        for (int i = 0; i < count; i++) {
            comment = commentVOList.get(i);
            if (null != comment) {
                feedItemVO = new FeedItemVO();
                feedItemVO.type = ResourceType.POI_COMMENT.value();
                feedItemVO.poiCommentVO = comment;
                feedItemVOList.add(feedItemVO);
            }
        }
        return feedItemVOList;
    }

    /**
     * Each element becomes a station node with city, station and times. getJSONObject throws on an
     * element that is not an object. The catch inside the loop skips only that element, and the
     * list is still returned.
     */
    public static List<LocationTransport.StationNodes> parseStationNodes(JSONArray json) {
        List<LocationTransport.StationNodes> stationNodes = new ArrayList<LocationTransport.StationNodes>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                try {
                    LocationTransport.StationNodes node = new LocationTransport.StationNodes();
                    JSONObject object = json.getJSONObject(i);
                    node.city = object.optString("city");
                    node.station = object.optString("station");
                    node.arrival_time = object.optString("arrival_time");
                    node.departure_time = object.optString("departure_time");
                    stationNodes.add(node);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return stationNodes;
    }

    /**
     * Reads the route's two ends, its day and its stops. Returns null only for a null input, and
     * stops is null when the "stops" array is missing.
     */
    public static TrainRouteVO parseTrainRoute(JSONObject json) {
        if (null == json) {
            return null;
        }
        TrainRouteVO trainRouteVO = new TrainRouteVO();
        trainRouteVO.departureCity = json.optString("departure_city");
        trainRouteVO.departureTime = json.optString("departure_time");
        trainRouteVO.arrivalCity = json.optString("arrival_city");
        trainRouteVO.arrivalTime = json.optString("arrival_time");
        trainRouteVO.day = json.optInt("day");
        trainRouteVO.stops = parseTrainStationList(json.optJSONArray("stops"));
        return trainRouteVO;
    }

    /**
     * Returns null for a null array. Otherwise it returns a list that leaves out non-object
     * elements.
     */
    public static List<TrainStationVO> parseTrainStationList(JSONArray json) {
        List<TrainStationVO> trainStationVOList = null;
        if (null != json) {
            trainStationVOList = new ArrayList<TrainStationVO>();
            int length = json.length();
            TrainStationVO station;
            JSONObject stationObject;
            for (int i = 0; i < length; i++) {
                stationObject = json.optJSONObject(i);
                if (null != stationObject) {
                    station = new TrainStationVO();
                    station.station = stationObject.optString("station");
                    station.arrivalTime = stationObject.optString("arrival_time");
                    station.departureTime = stationObject.optString("departure_time");
                    station.day = stationObject.optInt("day");
                    trainStationVOList.add(station);
                }
            }
        }
        return trainStationVOList;
    }

    /**
     * Reads a city name and its day count. Returns null for a null input.
     */
    public static PlanCityVO parsePlanCity(JSONObject json) {
        if (null != json) {
            PlanCityVO cityVO = new PlanCityVO();
            cityVO.city = json.optString("city");
            cityVO.days = json.optInt("days");
            return cityVO;
        }
        return null;
    }
}
