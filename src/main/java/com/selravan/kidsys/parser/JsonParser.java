/*
 * Turns server replies shaped as a JSON object with code and result into entity lists and objects.
 * Most list methods read result only when code is 0, and optInt also yields 0 for a missing code,
 * so a reply without code is parsed as success; parseTerminalInfo, parseLocation and parsePosition
 * test only that result is non-empty. Errors are caught inside each method, which returns what it
 * had built so far: an empty or partial list, a partly filled object, or -1 from the code readers.
 */
package com.selravan.kidsys.parser;

import com.selravan.kidsys.entity.Credentials;
import com.selravan.kidsys.entity.Message2;
import com.selravan.kidsys.entity.RankedItem;
import com.selravan.kidsys.entity.TerminalDetail;
import com.selravan.kidsys.entity.TerminalStatus;
import com.selravan.kidsys.entity.TextContent;
import com.selravan.kidsys.entity.Termina;
import com.selravan.kidsys.extra.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	
	/**
	 * Each entry needs isowner, terminalid and userterminalid; a missing key throws and stops the
	 * loop, so if the third entry lacks terminalid the list returns with the first two items.
	 */
	public ArrayList<Termina> parseTerminals(String json){
		ArrayList<Termina> result = new ArrayList<Termina>();
		try {
			JSONObject obj = new JSONObject(json);
			int code = obj.optInt("code");
			obj.optString("result");
			if (code == 0) {
				// Throws when result is not an array, which leaves the list empty.
				JSONArray array = obj.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = (JSONObject) array.opt(i);
					Termina item = new Termina();
					item.setIsowner(object.getInt("isowner"));
					item.setTerminalid(object.getString("terminalid"));
					item.setUserterminalid(object.getString("userterminalid"));
					result.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Yields family1 to family4 in that order; a missing key stops there, so the size runs from 0
	 * to 4, e.g. two items when family3 is absent.
	 */
	public ArrayList<String> parseFamilyNumbers(String json){
		ArrayList<String> result = new ArrayList<String>();
		try {
			JSONObject obj = new JSONObject(json);
			int code = obj.optInt("code");
			String results = obj.optString("result");
			if (code == 0) {
				JSONObject object = new JSONObject(results);
				result.add(object.getString("family1"));
				result.add(object.getString("family2"));
				result.add(object.getString("family3"));
				result.add(object.getString("family4"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
    /**
     * Collects monitornumber from each array entry in array order; an entry without it ends the
     * list at the entries before it.
     */
    public ArrayList<String> parseMonitorNumbers(String json){
        ArrayList<String> result = new ArrayList<String>();
        try {
            JSONObject obj = new JSONObject(json);
            int code = obj.optInt("code");
            obj.optString("result");
            if (code == 0) {
                JSONArray array = obj.getJSONArray("result");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.opt(i);
                    result.add(object.getString("monitornumber"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Keys map onto TerminalDetail setters as fencingdesc to imei, fencingid to title, fencingname
     * to phone, fencingtype to battery, notice to satellites and relationId to remark.
     */
    public ArrayList<TerminalDetail> parseFencings(String json){
        ArrayList<TerminalDetail> result = new ArrayList<TerminalDetail>();
        try {
            JSONObject obj = new JSONObject(json);
            int code = obj.optInt("code");
            obj.optString("result");
            if (code == 0) {
                JSONArray array = obj.getJSONArray("result");
                for (int i = 0; i < array.length(); i++) {

                    TerminalDetail item = new TerminalDetail();
                    JSONObject object = (JSONObject) array.opt(i);
                    
                    item.setImei(object.getString("fencingdesc"));
                    item.setTitle(object.getString("fencingid"));
                    item.setPhone(object.getString("fencingname"));
                    item.setBattery(object.getInt("fencingtype"));
                    item.setSatellites(object.getInt("notice"));
                    item.setRemark(object.getString("relationId"));
                    
                    result.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
	
	/**
	 * Returns -1 only when json does not parse as an object; a missing or non-numeric code gives
	 * 0, the same value that means success elsewhere here.
	 */
	public int parseCode(String json) {
		int code = -1;
		try {
			JSONObject jsonObject = new JSONObject(json);
			code = jsonObject.optInt("code");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return code;
	}
	/**
	 * Same flow as parseFamilyNumbers with keys sos1 to sos4, so a partial list of 0 to 4 numbers
	 * is possible.
	 */
	public ArrayList<String> parseSosNumbers(String json){
		ArrayList<String> result = new ArrayList<String>();
		try {
			JSONObject obj = new JSONObject(json);
			int code = obj.optInt("code");
			String results = obj.optString("result");
			if (code == 0) {
				JSONObject object = new JSONObject(results);
				result.add(object.getString("sos1"));
				result.add(object.getString("sos2"));
				result.add(object.getString("sos3"));
				result.add(object.getString("sos4"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Each entry's phonenumber is stored as the account and phoneid as the password of a
	 * Credentials item.
	 */
	public ArrayList<Credentials> parsePhones(String json){
		ArrayList<Credentials> result = new ArrayList<Credentials>();
		try {
			JSONObject obj = new JSONObject(json);
			int code = obj.optInt("code");
			obj.optString("result");
			if (code == 0) {
				JSONArray array = obj.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = (JSONObject) array.opt(i);
					Credentials item = new Credentials();
					item.setAccount(object.getString("phonenumber"));
					item.setPassword(object.getString("phoneid"));
					result.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public ArrayList<TerminalStatus> parseAlarms(String json){
		// Logs the raw reply before parsing, so it is logged even when it fails to parse.
		Logger.getGroupLogger().logInfo(json);
		ArrayList<TerminalStatus> result = new ArrayList<TerminalStatus>();
		try {
			JSONObject obj = new JSONObject(json);
			int code = obj.optInt("code");
			if (code == 0) {
				JSONArray array = obj.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = (JSONObject) array.opt(i);
					TerminalStatus item = new TerminalStatus();
					item.setAlarmId(object.getString("alarmid"));
					item.setTime(object.getString("time"));
					item.setRingId(object.getInt("ringid"));
					item.setIsOpen(object.getInt("isopen"));
					item.setWeek(object.getInt("week"));
					// name is the one optional key: title falls back to an empty string, while
					// alarmid, time, ringid, isopen and week are required.
					if(object.has("name")){
						item.title = object.getString("name");
					}else{
						item.title = "";
					}
					result.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Ignores the code value and parses whenever result is a non-empty string; the list holds at
	 * most one Termina, with missing fields read as empty strings by optString.
	 */
	public ArrayList<Termina> parseTerminalInfo(String json) {
		ArrayList<Termina> userTerminalInfoList = new ArrayList<Termina>();
		Termina item = new Termina();
		try {
			JSONObject obj = new JSONObject(json);
			obj.optInt("code");
			String result = obj.optString("result");
			if (!result.equals("")) {
				JSONObject object = new JSONObject(result);
				item.setTerminalname(object.optString("terminalname"));

				item.setMobile(object.optString("mobile"));
				item.setIconpath(object.optString("iconpath"));
				item.setImei(object.optString("imei"));
				item.setQrcode(object.optString("qrcode"));
				userTerminalInfoList.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userTerminalInfoList;
	}
	
	/**
	 * Only the first array entry is read, giving a list of zero or one Termina; battery and
	 * positiontype are required, the other fields default to 0 or an empty string.
	 */
	public ArrayList<Termina> parseLocation(String json) {
		ArrayList<Termina> locItems = new ArrayList<Termina>();
		Termina locItem = new Termina();
		try {
			JSONObject obj = new JSONObject(json);
			obj.optInt("code");
			String results = obj.optString("result");
			if (!results.equals("")) {
				JSONArray array = obj.getJSONArray("result");
				if (array.length() != 0) {
					JSONObject object = (JSONObject) array.opt(0);
					locItem.setBaidulat(object.optInt("baidulat"));
					locItem.setBaidulng(object.optInt("baidulng"));
					locItem.setSatelliteCount(object.optInt("satelliteCount"));
					locItem.setBattery(object.getInt("battery"));
					locItem.setDatetime(object.optString("datetime"));
					locItem.setPostiontype(object.getInt("positiontype"));
					locItems.add(locItem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return locItems;
	}
	/**
	 * Reads the first array entry into a RankedItem whose setters take these keys: terminalid to
	 * label, baidulat to rank, baidulng to weight, battery to score, datetime to key, direction to
	 * count, origilat to width, origilng to height, positiontype to offsetX, positionmethod to
	 * offsetY, satelliteCount to order, speed to level.
	 */
	public ArrayList<RankedItem> parsePosition(String json) {

		ArrayList<RankedItem> locItems = new ArrayList<RankedItem>();
		RankedItem loc = new RankedItem();
		try {
			JSONObject obj = new JSONObject(json);
			obj.optInt("code");
			String results = obj.optString("result");
			if (!results.equals("")) {
				JSONArray array = obj.getJSONArray("result");
				if (array.length() != 0) {
					JSONObject object = (JSONObject) array.opt(0);
					loc.setLabel(object.optString("terminalid"));
					loc.setRank(object.optInt("baidulat"));
					loc.setWeight(object.optInt("baidulng"));
					// battery, direction, origilat, origilng, positiontype, positionmethod and
					// speed use getInt and are required; a missing one leaves the list empty.
					loc.setScore(object.getInt("battery"));
					loc.setKey(object.optString("datetime"));
					loc.setCount(object.getInt("direction"));
					loc.setWidth(object.getInt("origilat"));
					loc.setHeight(object.getInt("origilng"));
					loc.setOffsetX(object.getInt("positiontype"));
					loc.setOffsetY(object.getInt("positionmethod"));
					loc.setOrder(object.optInt("satelliteCount"));
					loc.setLevel(object.getInt("speed"));
					locItems.add(loc);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return locItems;
	}
	
	/**
	 * Same steps and results as parseCode.
	 */
	public int parseResultCode(String json) {
		int code = -1;
		try {
			JSONObject jsonObject = new JSONObject(json);
			code = jsonObject.optInt("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return code;
	}
	
	/**
	 * code is not checked and every exception is swallowed, so the caller gets a non-null Termina
	 * even for bad input, with fields left unset when result is missing.
	 */
	public Termina parseUserInfo(String json){
		JSONObject object = null;
		Termina item = new Termina();
		try {
			JSONObject obj = new JSONObject(json);
			object = obj.getJSONObject("result");
			
			item.setBirthday(object.optString("birthday"));
			item.setGrade(object.optString("grade"));
			item.setMobile(object.optString("mobile"));
			item.setName(object.optString("name"));
			item.setRelation(object.optString("relation"));
			item.setExpire(object.optString("expire"));
			
		} catch (Exception e) {
		}
		return item;
	}
	
	/**
	 * Same steps as parseUserInfo, reading the same six keys from result.
	 */
	public Termina parseProfile(String json){
		JSONObject object = null;
		Termina item = new Termina();
		try {
			JSONObject obj = new JSONObject(json);
			object = obj.getJSONObject("result");
			
			item.setBirthday(object.optString("birthday"));
			item.setGrade(object.optString("grade"));
			item.setMobile(object.optString("mobile"));
			item.setName(object.optString("name"));
			item.setRelation(object.optString("relation"));
			item.setExpire(object.optString("expire"));
			
		} catch (Exception e) {
		}
		
		return item;
	}
	
	/**
	 * code and desc are required before the payload is built; if result is missing, the message
	 * keeps its code and text but setPayload is never called, e.g. for a reply with only code and
	 * desc.
	 */
	public Message2 parseAppUpdate(String json){
		Message2 msg = new Message2();
		try {
			JSONObject object = new JSONObject(json);
			msg.setCode(object.getInt("code"));
			msg.setText(object.getString("desc"));
			TextContent payload = new TextContent();
			JSONObject result = object.getJSONObject("result");
			payload.setText(result.optString("url"));
			msg.setPayload(payload);
		} catch (Exception e) {
		}
		
		return msg;
	}
}
