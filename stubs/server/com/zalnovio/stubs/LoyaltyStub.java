package com.zalnovio.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loyalty program part of the backend stand-in (data/loyalty.json): it registers customers by
 * phone number, "sends" them SMS codes (keeping the messages) and checks the codes, and keeps
 * their profiles, points, gift cards, credits and receipts.
 */
public class LoyaltyStub {

	/** A refusal with the loyalty service's error code. */
	public static class Refusal extends Exception {
		final int mStatus;
		final String mCode;

		Refusal(int status, String code) {
			super(code);
			mStatus = status;
			mCode = code;
		}
	}

	private final JSONObject mData;
	private final Random mRandom = new Random();
	private final Map<String, JSONObject> mCustomers = new HashMap<String, JSONObject>();
	private final Map<String, String> mTokens = new HashMap<String, String>();
	private final Map<String, String> mCodes = new HashMap<String, String>();
	private final Map<String, Long> mCodeSentAt = new HashMap<String, Long>();
	private final List<String[]> mSms = new ArrayList<String[]>();
	private int mNextId = 100;
	private int mNextGiftCard = 0;

	LoyaltyStub(String data) throws JSONException {
		mData = new JSONObject(data);
		JSONArray customers = mData.getJSONArray("customers");
		for (int i = 0; i < customers.length(); i++) {
			JSONObject customer = customers.getJSONObject(i);
			mCustomers.put(customer.getString("phoneNumber"), customer);
		}
	}

	/**
	 * The SMS messages sent to this number, oldest first.
	 */
	public synchronized List<String> getSms(String phoneNumber) {
		List<String> texts = new ArrayList<String>();
		for (String[] sms : mSms) {
			if (sms[0].equals(phoneNumber)) {
				texts.add(sms[1]);
			}
		}
		return texts;
	}

	/**
	 * Makes the codes sent so far older than their lifetime.
	 */
	public synchronized void expireCodes() throws JSONException {
		long lifetime = mData.getLong("smsCodeLifetimeSeconds") * 1000;
		for (String phone : mCodeSentAt.keySet()) {
			mCodeSentAt.put(phone, mCodeSentAt.get(phone) - lifetime - 1000);
		}
	}

	/**
	 * The customer with this number as the server keeps it (a copy), or null.
	 */
	public synchronized JSONObject getCustomer(String phoneNumber) throws JSONException {
		JSONObject customer = mCustomers.get(phoneNumber);
		return customer == null ? null : new JSONObject(customer.toString());
	}

	public synchronized void setPointsBalance(String phoneNumber, int points) throws JSONException {
		mCustomers.get(phoneNumber).put("pointsBalance", points);
	}

	synchronized JSONObject handle(String path, Map<String, String> query, String body) throws JSONException, Refusal {
		switch (path) {
			case "/loyalty/login":
				JSONObject request = new JSONObject(body.isEmpty() ? "{}" : body);
				return request.has("code") ? checkCode(request) : sendCode(request.getString("phoneNumber"));
			case "/loyalty/profile":
				JSONObject program = mData.getJSONObject("programs").optJSONObject(String.valueOf(query.get("programProfileId")));
				if (program == null) {
					throw new Refusal(404, "PROGRAM_NOT_FOUND");
				}
				return program;
			case "/loyalty/customer":
				return body.isEmpty() ? customerView(customer(query)) : updateCustomer(customer(query), new JSONObject(body));
			case "/loyalty/giftcards":
				return page(customer(query).getJSONArray("giftCards"), query, true);
			case "/loyalty/giftcards/reveal":
				return giftCard(customer(query), query.get("giftCardToken"));
			case "/loyalty/giftcards/claim":
				return claim(customer(query), query.get("cardId"));
			case "/loyalty/credits":
				return page(customer(query).getJSONArray("credits"), query, false);
			case "/loyalty/receipts":
				JSONObject customer = customer(query);
				return body.isEmpty() ? new JSONObject().put("content", receipts(customer)) : addReceipt(customer, new JSONObject(body));
			case "/loyalty/receipt":
				return receipt(customer(query), Integer.parseInt(String.valueOf(query.get("receiptId"))));
			case "/loyalty/notification":
				customer(query).put("pushContext", new JSONObject(body));
				return new JSONObject().put("updated", true);
			default:
				throw new Refusal(404, "NO_SUCH_SERVICE");
		}
	}

	private JSONObject sendCode(String phoneNumber) throws JSONException {
		String code = String.format("%04d", mRandom.nextInt(10000));
		mCodes.put(phoneNumber, code);
		mCodeSentAt.put(phoneNumber, System.currentTimeMillis());
		mSms.add(new String[] {phoneNumber, "Your code is [" + code + "]", mData.getString("smsSender")});
		return new JSONObject().put("sent", true);
	}

	private JSONObject checkCode(JSONObject request) throws JSONException, Refusal {
		String phone = request.optString("phoneNumber");
		String code = mCodes.get(phone);
		if (code == null) {
			throw new Refusal(404, "CUST_NOT_FOUND");
		}
		if (System.currentTimeMillis() - mCodeSentAt.get(phone) > mData.getLong("smsCodeLifetimeSeconds") * 1000) {
			throw new Refusal(400, "CODE_EXPIRED");
		}
		if (!code.equals(request.optString("code"))) {
			throw new Refusal(400, "CODE_MISMATCH");
		}
		mCodes.remove(phone);
		JSONObject customer = mCustomers.get(phone);
		boolean isNew = customer == null;
		if (isNew) {
			customer = new JSONObject().put("phoneNumber", phone).put("pointsBalance", 0)
					.put("giftCards", new JSONArray()).put("credits", new JSONArray());
			mCustomers.put(phone, customer);
		}
		String token = "tok-" + (mNextId++) + "-" + mRandom.nextInt(100000);
		mTokens.put(token, phone);
		return customerView(customer).put("accessToken", token).put("isNew", isNew);
	}

	private JSONObject customer(Map<String, String> query) throws Refusal {
		String phone = mTokens.get(query.get("accessToken"));
		if (phone == null) {
			throw new Refusal(404, "CUST_NOT_FOUND");
		}
		return mCustomers.get(phone);
	}

	private static JSONObject customerView(JSONObject customer) throws JSONException {
		JSONObject view = new JSONObject();
		for (String key : new String[] {"phoneNumber", "name", "birthDate", "pointsBalance"}) {
			view.putOpt(key, customer.opt(key));
		}
		return view;
	}

	private JSONObject updateCustomer(JSONObject customer, JSONObject update) throws JSONException, Refusal {
		if (update.optString("name").trim().isEmpty()) {
			throw new Refusal(400, "NAME_REQUIRED");
		}
		customer.put("name", update.getString("name"));
		customer.putOpt("birthDate", update.opt("birthDate"));
		return customerView(customer);
	}

	/** "take" entries from "skip" on, newest first; gift cards are listed without their numbers. */
	private static JSONObject page(JSONArray all, Map<String, String> query, boolean giftCards) throws JSONException {
		int skip = query.containsKey("skip") ? Integer.parseInt(query.get("skip")) : 0;
		int take = query.containsKey("take") ? Integer.parseInt(query.get("take")) : all.length();
		JSONArray content = new JSONArray();
		for (int i = all.length() - 1 - skip; i >= 0 && content.length() < take; i--) {
			JSONObject entry = all.getJSONObject(i);
			content.put(giftCards ? new JSONObject().put("token", entry.getString("token")).put("expirationDate", entry.getString("expirationDate")) : entry);
		}
		return new JSONObject().put("content", content);
	}

	private static JSONObject giftCard(JSONObject customer, String token) throws JSONException, Refusal {
		JSONArray cards = customer.getJSONArray("giftCards");
		for (int i = 0; i < cards.length(); i++) {
			if (cards.getJSONObject(i).getString("token").equals(token)) {
				return cards.getJSONObject(i);
			}
		}
		throw new Refusal(404, "CARD_NOT_FOUND");
	}

	private JSONObject claim(JSONObject customer, String cardId) throws JSONException, Refusal {
		JSONObject card = null;
		for (java.util.Iterator<String> programs = mData.getJSONObject("programs").keys(); programs.hasNext(); ) {
			String program = programs.next();
			JSONArray cards = mData.getJSONObject("programs").getJSONObject(program).getJSONArray("cards");
			for (int i = 0; i < cards.length(); i++) {
				if (String.valueOf(cards.getJSONObject(i).getInt("id")).equals(cardId)) {
					card = cards.getJSONObject(i);
				}
			}
		}
		if (card == null) {
			throw new Refusal(404, "CARD_NOT_FOUND");
		}
		int balance = customer.getInt("pointsBalance");
		JSONArray pool = mData.getJSONArray("newGiftCards");
		if (balance < card.getInt("pointsValue") || mNextGiftCard >= pool.length()) {
			throw new Refusal(400, "INSUFFICIENT_POINTS");
		}
		customer.put("pointsBalance", balance - card.getInt("pointsValue"));
		JSONObject giftCard = new JSONObject(pool.getJSONObject(mNextGiftCard++).toString()).put("token", "gc-" + (mNextId++));
		customer.getJSONArray("giftCards").put(giftCard);
		return new JSONObject().put("token", giftCard.getString("token")).put("expirationDate", giftCard.getString("expirationDate"));
	}

	private JSONObject addReceipt(JSONObject customer, JSONObject upload) throws JSONException, Refusal {
		if (upload.optDouble("amount", 0) <= 0 || upload.optString("image").isEmpty()) {
			throw new Refusal(400, "RECEIPT_INVALID");
		}
		int id = mNextId++;
		JSONObject receipt = new JSONObject().put("id", id).put("amount", upload.getDouble("amount"))
				.put("capturedAt", upload.optLong("capturedAt")).put("status", 1).put("points", 0)
				.put("imageSize", upload.getString("image").length());
		if (!customer.has("receipts")) {
			customer.put("receipts", new JSONArray());
		}
		customer.getJSONArray("receipts").put(receipt);
		customer.getJSONArray("credits").put(new JSONObject().put("correlationId", id).put("activityName", "Receipt")
				.put("activityType", 1).put("status", 1).put("pointValue", 0).put("cashValue", receipt.getDouble("amount"))
				.put("activityTime", receipt.getLong("capturedAt")));
		return new JSONObject().put("id", id).put("points", 0);
	}

	private static JSONArray receipts(JSONObject customer) {
		JSONArray receipts = customer.optJSONArray("receipts");
		return receipts != null ? receipts : new JSONArray();
	}

	private static JSONObject receipt(JSONObject customer, int id) throws JSONException, Refusal {
		JSONArray receipts = receipts(customer);
		for (int i = 0; i < receipts.length(); i++) {
			if (receipts.getJSONObject(i).getInt("id") == id) {
				return receipts.getJSONObject(i);
			}
		}
		throw new Refusal(404, "RECEIPT_NOT_FOUND");
	}
}
