package com.zalnovio.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The scratch card part of the backend stand-in (data/scratch.json). Its cards are the scratch
 * page's feed (CMS_SCRATCH_GET). A card's play code (each good once) unlocks a play, whose result
 * is drawn from the card's prize odds; the card's redeem code redeems the oldest prize won on it
 * and not yet redeemed. It keeps every play and redemption.
 */
public class ScratchStub {

	private final JSONObject mCards;
	private Random mRandom = new Random();
	private Double mDraw;
	private final List<JSONObject> mPlays = new ArrayList<JSONObject>();
	private final List<JSONObject> mRedemptions = new ArrayList<JSONObject>();

	ScratchStub(String data) throws JSONException {
		mCards = new JSONObject(data).getJSONObject("cards");
	}

	/**
	 * Fixes the draw of the plays to come (0 up to 1, set against the cumulative prize odds: past
	 * them the card loses); null draws at random again.
	 */
	public synchronized void setDraw(Double draw) {
		mDraw = draw;
	}

	/**
	 * Seeds the random draw.
	 */
	public synchronized void setSeed(long seed) {
		mRandom = new Random(seed);
	}

	/**
	 * The plays, oldest first: card, code, id, prize (absent when lost), redeemed.
	 */
	public synchronized List<JSONObject> getPlays() {
		return new ArrayList<JSONObject>(mPlays);
	}

	/**
	 * The redemptions, oldest first: card, code, play (its id), prize.
	 */
	public synchronized List<JSONObject> getRedemptions() {
		return new ArrayList<JSONObject>(mRedemptions);
	}

	/**
	 * CMS_SCRATCH_GET: the card as the page's only feed item.
	 */
	synchronized JSONObject feed(String cardId) throws JSONException {
		JSONObject card = card(cardId);
		JSONObject item = new JSONObject();
		for (String key : new String[] {"id", "title", "motivation", "lockType", "instructions", "info", "termsUrl"}) {
			item.putOpt(key, card.opt(key));
		}
		return new JSONObject().put("items", new JSONArray().put(item));
	}

	/**
	 * SCRATCH_CARD_POST: body {"code": ...}. A play code unused so far plays the card, the redeem
	 * code redeems a prize won on it; any other code, a used play code, or a redeem code with no
	 * prize waiting is refused (isSuccess false).
	 */
	synchronized JSONObject post(String cardId, String body) throws JSONException {
		JSONObject card = card(cardId);
		String code = new JSONObject(body).optString("code");
		if (contains(card.getJSONArray("playCodes"), code) && !codeUsed(cardId, code)) {
			return success(play(card, code));
		}
		if (code.equals(card.getString("redeemCode"))) {
			for (JSONObject play : mPlays) {
				if (play.getString("card").equals(cardId) && play.has("prize") && !play.getBoolean("redeemed")) {
					play.put("redeemed", true);
					mRedemptions.add(new JSONObject().put("card", cardId).put("code", code)
							.put("play", play.getString("id")).put("prize", play.getString("prize")));
					return success(new JSONObject().put("id", play.getString("id")).put("prize", play.getString("prize")));
				}
			}
		}
		return new JSONObject().put("isSuccess", false).put("error", "Wrong code");
	}

	private JSONObject play(JSONObject card, String code) throws JSONException {
		double draw = mDraw != null ? mDraw : mRandom.nextDouble();
		JSONArray prizes = card.getJSONArray("prizes");
		JSONObject won = null;
		double odds = 0;
		for (int i = 0; i < prizes.length() && won == null; i++) {
			odds += prizes.getJSONObject(i).getDouble("odds");
			if (draw < odds) {
				won = prizes.getJSONObject(i);
			}
		}
		String id = "play-" + (mPlays.size() + 1);
		JSONObject play = new JSONObject().put("card", card.getString("id")).put("code", code).put("id", id).put("redeemed", false);
		JSONObject shown = won != null ? won : card.getJSONObject("lose");
		JSONObject details = new JSONObject().put("id", id).put("title", card.getString("title"))
				.put("subTitle", shown.getString("subTitle")).put("type", won != null ? 1 : 2)
				.putOpt("image", shown.optJSONObject("image")).putOpt("shareText", shown.optString("shareText", null));
		if (won != null) {
			play.put("prize", won.getString("id"));
		}
		mPlays.add(play);
		return details;
	}

	private boolean codeUsed(String cardId, String code) throws JSONException {
		for (JSONObject play : mPlays) {
			if (play.getString("card").equals(cardId) && play.getString("code").equals(code)) {
				return true;
			}
		}
		return false;
	}

	private JSONObject card(String cardId) throws JSONException {
		JSONObject card = mCards.optJSONObject(cardId == null ? "" : cardId);
		if (card == null) {
			throw new JSONException("No such scratch card: " + cardId);
		}
		return card;
	}

	private static boolean contains(JSONArray values, String value) {
		for (int i = 0; i < values.length(); i++) {
			if (values.optString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject success(JSONObject data) throws JSONException {
		return new JSONObject().put("isSuccess", true).put("data", data);
	}
}
