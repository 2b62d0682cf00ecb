/*
 * Converts stored Location rows to and from the detail-page item types. A Location's node_type
 * picks whether it becomes a LocationTransport or a LocationMemo, or stays as itself. Transport
 * data lives in the Location's detail string as JSON: toLocationTransport parses it and
 * toDetailJson writes it back. The toLocation overloads reverse the mapping and set node_type from
 * the item's class, so a round trip keeps the kind.
 */
package com.jalrarex.chufaba.model.util;

import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.enumType.LocationNodeType;
import com.jalrarex.chufaba.model.enumType.TransportType;
import com.jalrarex.chufaba.model.impl.LocationMemo;
import com.jalrarex.chufaba.model.impl.LocationTransport;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 详情页类型转换工具类，在位置信息与 IPlanDetailItem（交通、备忘）之间相互转换
 * @see IPlanDetailItem
 * @see LocationTransport
 * @see LocationMemo
 *
 */
public class LocationUtil {

	/**
	 * 将位置信息转换成 IPlanDetailItem
	 */
	public static IPlanDetailItem toPlanDetailItem(Location location){
		// A null location gives null. Node types other than TRANSPORT and MEMO return the Location
		// unchanged, since it is itself an IPlanDetailItem.
		IPlanDetailItem item = null;
		if(location != null){
			item = location;
			if(location.node_type == LocationNodeType.TRANSPORT.value()){
				item = toLocationTransport(location);
			}else if(location.node_type == LocationNodeType.MEMO.value()){
				item = toLocationMemo(location);
			}
		}
		return item;
	}

	/**
	 * 位置模型转换成备忘模型
	 */
	public static LocationMemo toLocationMemo(Location location){
		// The memo keeps the detail string as it is; only transport detail is parsed as JSON.
		LocationMemo locationMemo = new LocationMemo();
		locationMemo.detail = location.detail;
		locationMemo.alarmTime = location.alarm_time;
		locationMemo.id = location.id;
		locationMemo.seqofday = location.seqofday;
		locationMemo.whichday = location.whichday;
		locationMemo.uuid = location.uuid;
		locationMemo.revision = location.revision;
		return locationMemo;
	}

	/**
	 * 位置模型转换成交通模型
	 */
	public static LocationTransport toLocationTransport(Location location){
		// The shared fields are copied before parsing, so a blank or malformed detail still yields
		// a transport with id, day and order set but no transport fields.
		LocationTransport locationTransport = new LocationTransport();
		locationTransport.uuid = location.uuid;
		locationTransport.id = location.id;
		locationTransport.uuid = location.uuid;
		locationTransport.alarmTime = location.alarm_time;
		locationTransport.seqofday = location.seqofday;
		locationTransport.whichday = location.whichday;
		locationTransport.revision = location.revision;

		// 解析详情JSON
		if(!StringUtils2.isBlank(location.detail)){
			try {
				JSONObject detailJson = new JSONObject(location.detail);
				if(detailJson != null){
					// Any code matching neither FLIGHT nor TRAIN falls through to BUS, including
					// whatever optInt returns for a missing key.
					int transportType = detailJson.optInt("transport_type");
					if(transportType == TransportType.FLIGHT.value()){
						locationTransport.transportType = TransportType.FLIGHT;
					}else if(transportType == TransportType.TRAIN.value()){
						locationTransport.transportType = TransportType.TRAIN;
					}else{
						locationTransport.transportType = TransportType.BUS;
					}

					locationTransport.transportNumber = detailJson.optString("transport_number");
					locationTransport.company = detailJson.optString("company");

					// Both branches read the cities. The station fields are filled only when at
					// least one station key is non-blank, which mirrors how toDetailJson writes
					// them.
					if(StringUtils2.isBlank(detailJson.optString("departure_station")) &&
							StringUtils2.isBlank(detailJson.optString("arrival_station"))){
						locationTransport.fromStop = detailJson.optString("departure_city");
						locationTransport.toStop = detailJson.optString("arrival_city");
					}else{
						locationTransport.fromStop = detailJson.optString("departure_city");
						locationTransport.toStop = detailJson.optString("arrival_city");
						locationTransport.fromSubStop = detailJson.optString("departure_station");
						locationTransport.toSubStop = detailJson.optString("arrival_station");
					}
					locationTransport.nodes = JsonParser.parseStationNodes(detailJson.optJSONArray("station_nodes"));
					// optString returns an empty string for missing keys, so absent times and an
					// absent note become empty rather than null.
					locationTransport.fromTime = detailJson.optString("departure_time");
					locationTransport.toTime = detailJson.optString("arrival_time");
					locationTransport.note = detailJson.optString("note");
				}
			} catch (JSONException e) {
				// A parse failure is logged, and the partly filled transport is still returned.
				LogUtils.error(LocationUtil.class.getName(), e.toString());
			}
		}
		return locationTransport;
	}

	/**
	 * 交通模型转换成详情JSON
	 */
	public static String toDetailJson(LocationTransport locationTransport){
		// A null transport and a JSON error while building both give an empty string.
		if(locationTransport != null){
			JSONObject detailJson = new JSONObject();
			try {
				// transportType must be set, since its value() is read without a null check.
				detailJson.put("transport_type", locationTransport.transportType.value());
				detailJson.put("transport_number", locationTransport.transportNumber);
				detailJson.put("company", locationTransport.company);
				detailJson.put("departure_time", locationTransport.fromTime);
				detailJson.put("arrival_time", locationTransport.toTime);
				detailJson.put("note",locationTransport.note);
				// station_nodes is written only for a non-empty list, so an empty list and null
				// both leave the key out.
				if (locationTransport.nodes != null && locationTransport.nodes.size() > 0) {
					JSONArray jsonNodes = new JSONArray();
					for (int i=0; i< locationTransport.nodes.size(); i++) {
						JSONObject node = new JSONObject();
						node.put("city", locationTransport.nodes.get(i).city);
						node.put("station", locationTransport.nodes.get(i).station);
						node.put("arrival_time", locationTransport.nodes.get(i).arrival_time);
						node.put("departure_time", locationTransport.nodes.get(i).departure_time);
						jsonNodes.put(node);
					}
					detailJson.put("station_nodes", jsonNodes);
				}

				// Station keys are written only when a sub-stop is non-blank. Cities are written
				// in both cases, matching the read side in toLocationTransport.
				if(StringUtils2.isBlank(locationTransport.fromSubStop) &&
						StringUtils2.isBlank(locationTransport.toSubStop)){
					detailJson.put("departure_city", locationTransport.fromStop);
					detailJson.put("arrival_city", locationTransport.toStop);
				}else{
					detailJson.put("departure_station", locationTransport.fromSubStop);
					detailJson.put("arrival_station", locationTransport.toSubStop);
					detailJson.put("departure_city", locationTransport.fromStop);
					detailJson.put("arrival_city", locationTransport.toStop);
				}
				return detailJson.toString();
			} catch (JSONException e) {
				// 序列化失败时返回空字符串
			}
		}
		return "";
	}

	/**
	 * 将 IPlanDetailItem 转换成行程计划子项（对应详情模块）
	 */
	public static Location toLocation(IPlanDetailItem planDetailItem){
		// Null, or any other IPlanDetailItem type, gives null. A plain Location comes back as the
		// same object, not a copy.
		Location location = null;
		if(planDetailItem instanceof LocationTransport){
			location = toLocation((LocationTransport) planDetailItem);
		}else if(planDetailItem instanceof LocationMemo){
			location = toLocation((LocationMemo) planDetailItem);
		}else if(planDetailItem instanceof Location){
			location = (Location)planDetailItem;
		}
		return location;
	}

	/**
	 * 将交通信息转换成行程计划子项
	 */
	public static Location toLocation(LocationTransport locationTransport){
		Location location = new Location();
		location.alarm_time = locationTransport.alarmTime;
		// The detail is rebuilt from the fields, so it is an empty string when serialization
		// fails.
		location.detail = toDetailJson(locationTransport);
		location.node_type = LocationNodeType.TRANSPORT.value();
		location.whichday = locationTransport.whichday;
		location.seqofday = locationTransport.seqofday;
		location.uuid = locationTransport.uuid;
		location.id = locationTransport.id;
		location.plan_id = locationTransport.planId;
		location.revision = locationTransport.revision;
		return location;
	}

	/**
	 * 将备忘信息转换成行程计划子项
	 */
	public static Location toLocation(LocationMemo locationMemo){
		Location location = new Location();
		location.alarm_time = locationMemo.alarmTime;
		// Memo detail goes back unchanged, and node_type is set to MEMO so toPlanDetailItem picks
		// the memo path again.
		location.detail = locationMemo.detail;
		location.node_type = LocationNodeType.MEMO.value();
		location.whichday = locationMemo.whichday;
		location.seqofday = locationMemo.seqofday;
		location.uuid = locationMemo.uuid;
		location.id = locationMemo.id;
		location.plan_id = locationMemo.planId;
		location.revision = locationMemo.revision;
		return location;
	}
}
