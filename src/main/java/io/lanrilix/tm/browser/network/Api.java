/*
 * Sends the browser's bookmark, reading, memo and video requests to one server through a shared
 * Volley queue and delivers each outcome to a listener as an Android Message. Each public call
 * builds a Message with its own what code, fills a parameter map from the item and the stored
 * login, and wraps both in an ApiRequest subclass whose JSON handler parses the reply into the
 * Message's Bundle. Volley's callback hands the reply to a ResponseTask, which runs that handler
 * on a pool thread and then sends the Message to this Handler; handleMessage passes it on to a
 * weakly held listener. Failures set arg1 to -1 and arg2 to the HTTP status or -2, and the Bundle
 * then holds only the flags set when the Message was made. The request queue and the list of
 * in-flight Messages are static, so every Api instance shares them.
 */
package io.lanrilix.tm.browser.network;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import io.lanrilix.tm.browser.BaseApplication;
import io.lanrilix.tm.browser.base.BaseActivity;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.CustomHurlStack;
import io.lanrilix.tm.browser.common.DBController;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.SPController;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.BookmarkItem;
import io.lanrilix.tm.browser.data.MemberItem;
import io.lanrilix.tm.browser.data.MemoItem;
import io.lanrilix.tm.browser.data.ReadingItem;
import io.lanrilix.tm.browser.data.VideoItem;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a Handler made without a Looper argument, an Api binds to the Looper of the thread that
 * constructs it, so it must be built on a thread that has one, and listener callbacks arrive on
 * that thread.
 */
public class Api extends Handler {
	private BaseApplication app;
	private SPController sp;
	private DBController db;
	/**
	 * Held weakly so a pending request does not keep its listener reachable; once the listener is
	 * collected, replies for it are dropped in handleMessage.
	 */
	private WeakReference<ApiListener> ref;
	private BaseApplication.ResourceWrapper r;

	/**
	 * Created by the first constructor call and shared by all instances afterwards; ajax and
	 * cancelApprequest both use it, so an Api must have been constructed before either runs.
	 */
	private static RequestQueue requestQueue;
	/**
	 * Messages of requests that have been queued but have not yet had a response or error; every
	 * access synchronizes on the queue itself.
	 */
	private static Queue<Message> messageQueue = new LinkedList<>();

	/**
	 * Cancels every request in the shared queue, whichever Api instance queued it, because the
	 * filter accepts all. Volley delivers no callback for a cancelled request, so its Message is
	 * never sent to a listener and stays in messageQueue.
	 */
	public static void cancelApprequest() {
		requestQueue.cancelAll(new RequestQueue.RequestFilter() {

			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}

	/**
	 * Keeps the application's preference, database and resource controllers for building
	 * parameters later. A CustomHurlStack is made on every call, but only the first Api's stack
	 * goes into the shared queue.
	 */
	public Api(BaseApplication app, ApiListener target) {
		this.app = app;
		ref = new WeakReference<ApiListener>(target);
		sp = app.getSPController();
		db = app.getDBController();
		r = app.getResourceWrapper();

		CustomHurlStack customHurlStack = new CustomHurlStack();
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(this.app.getApplicationContext(), customHurlStack);
	}

	/**
	 * Replaces this instance's listener; because handleMessage reads ref only when a Message
	 * arrives, replies to requests sent before the switch also reach the new target.
	 */
	public void setTarget(ApiListener target) {
		if (ref != null)
			ref.clear();
		ref = new WeakReference<ApiListener>(target);
	}

	/**
	 * Posts the login token and a row limit to the team memo endpoint and delivers the parsed
	 * memos under allMemos. The limit goes out as its decimal string, so 20 is sent as "20".
	 */
	public void getAllMemoList(final int limit) {
		final Message message = newMessage(10012, null, false);
		Map params = new HashMap<>();
		// An exception while reading preferences is only printed; the request is still sent with
		// whatever keys were put before the failing line.
		try {
			params.put("authkey", sp.getLoginToken());
			params.put("limit", String.valueOf(limit));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The last argument decides whether getHeaders adds an Authorization header; the token
		// also travels in the body as authkey either way.
		new ApiRequest(this, message, Request.Method.POST, Common.API_URL + "g/memo/team", params, true) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<MemoItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							itemList.add(new MemoItem(object));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The listener reads these Bundle entries, so they must be written here, before
				// onPostExecute sends the Message.
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("allMemos", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();

	}

	/**
	 * Saves a non-folder bookmark with PUT and delivers the returned bookmark list under
	 * bookmarks. With isEdit false no idx is sent; with it true the item's id goes out as idx. No
	 * Authorization header is added, so the token reaches the server only as authkey.
	 */
	public void addOrEditBookmark(final BookmarkItem item, final String parentIdx, final boolean isEdit) {
		final Message message = newMessage(10001, null, false);
		Map params = new HashMap<>();
		try {
			if (isEdit)
				params.put("idx", item.getBookmarkId());
			params.put("name", item.getName());
			params.put("parentidx", parentIdx);
			params.put("groupidx", item.getTeamId());
			params.put("groupname", item.getTeamName());
			params.put("targeturl", URLEncoder.encode(item.getUrl(), "utf-8"));
			String url = item.getUrl();
			String fullUrl = !url.startsWith("http://") && !url.startsWith("https://") ? "http://" + url : url;
			// Only the host is kept, so the icon always points at the site root: host
			// "example.com" gives "example.com/favicon.ico". If the address cannot be parsed, the
			// exception here skips this and every later put, so the request goes out without
			// thumbnail, flags, user fields or authkey.
			String favicon = new URL(fullUrl).getHost() + "/favicon.ico";
			params.put("thumbnailurl", URLEncoder.encode(!favicon.contains("http://") && !favicon.contains("https://") ? "http://" + favicon : favicon, "utf-8"));
			params.put("folderyn", "N");
			// quickyn is "Y" or "N" from isQuick; folderyn is fixed at "N" here, while
			// addOrEditBookmarkFolder sends "Y" to the same endpoint.
			params.put("quickyn", item.isQuick() ? "Y" : "N");
			params.put("dapth", "0");
			params.put("position", "0");
			params.put("userid", sp.getLoginEmail());
			params.put("username", sp.getLoginName());
			params.put("authkey", sp.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.PUT, Common.API_URL + "g/bookmark", params, false) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<BookmarkItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							itemList.add(new BookmarkItem(object));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("bookmarks", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	/**
	 * Sends a folder to the same PUT endpoint as addOrEditBookmark, but with folderyn "Y" and no
	 * idx, URL or thumbnail; the returned list arrives under bookmarks with its own what code.
	 */
	public void addOrEditBookmarkFolder(final BookmarkItem item, final String parentIdx) {
		final Message message = newMessage(10002, null, false);
		Map params = new HashMap<>();
		try {
			params.put("name", item.getName());
			params.put("parentidx", parentIdx);
			params.put("groupidx", item.getTeamId());
			params.put("groupname", item.getTeamName());
			params.put("folderyn", "Y");
			params.put("quickyn", item.isQuick() ? "Y" : "N");
			params.put("userid", sp.getLoginEmail());
			params.put("username", sp.getLoginName());
			params.put("authkey", sp.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.PUT, Common.API_URL + "g/bookmark", params, false) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<BookmarkItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							itemList.add(new BookmarkItem(object));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("bookmarks", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	/**
	 * Deletes through a POST to the /d path rather than an HTTP DELETE, sending the item's id,
	 * parent and group, and delivers the returned list under bookmarks.
	 */
	public void deleteBookmarkItem(BookmarkItem item) {
		final Message message = newMessage(10004, null, false);
		Map params = new HashMap<>();
		try {
			params.put("idx", item.getBookmarkId());
			params.put("parentidx", item.getParentIdx());
			params.put("groupidx", item.getTeamId());
			params.put("userid", sp.getLoginEmail());
			params.put("username", sp.getLoginName());
			params.put("authkey", sp.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.POST, Common.API_URL + "g/bookmark/d", params, false) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<BookmarkItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							itemList.add(new BookmarkItem(object));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("bookmarks", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	/**
	 * Requests a group's bookmarks without a parentidx. It shares the endpoint and the bookmarks
	 * key with the two-argument overload but uses its own what code, so the listener can tell the
	 * two replies apart.
	 */
	public void getBookmarkList(final String groupIdx) {
		final Message message = newMessage(10018, null, false);
		Map params = new HashMap<>();
		try {
			params.put("groupidx", groupIdx);
			params.put("authkey", sp.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.POST, Common.API_URL + "g/bookmark", params, true) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<BookmarkItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							itemList.add(new BookmarkItem(object));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("bookmarks", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	/**
	 * Same request as the one-argument overload with parentidx added to the body, reported under a
	 * different what code.
	 */
	public void getBookmarkList(final String parentIdx, final String groupIdx) {
		final Message message = newMessage(10003, null, false);
		Map params = new HashMap<>();
		try {
			params.put("parentidx", parentIdx);
			params.put("groupidx", groupIdx);
			params.put("authkey", sp.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.POST, Common.API_URL + "g/bookmark", params, true) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<BookmarkItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							itemList.add(new BookmarkItem(object));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("bookmarks", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	/**
	 * Sends the reading's title, URL, thumbnail path and contents as given, without the extra
	 * URLEncoder step addOrEditBookmark applies to its URL, and with the Authorization header; the
	 * returned list goes under readings.
	 */
	public void addOrEditReading(final ReadingItem item) {
		final Message message = newMessage(10014, null, false);
		Map params = new HashMap<>();
		try {
			params.put("name", item.getReadingTitle());
			params.put("groupidx", item.getTeamId());
			params.put("groupname", item.getTeamName());
			params.put("targeturl", item.getReadingUrl());
			params.put("thumbnailurl", item.getReadingThumbnailPath());
			params.put("contents", item.getReadingContents());
			params.put("userid", sp.getLoginEmail());
			params.put("username", sp.getLoginName());
			params.put("authkey", sp.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.PUT, Common.API_URL + "g/reading", params, true) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<ReadingItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							itemList.add(new ReadingItem(object));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("readings", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	/**
	 * Posts the reading id and group to the reading /d path and delivers the returned list under
	 * readings.
	 */
	public void deleteReading(ReadingItem item) {
		final Message message = newMessage(10016, null, false);
		Map params = new HashMap<>();
		try {
			params.put("idx", item.getReadingId());
			params.put("groupidx", item.getTeamId());
			params.put("userid", sp.getLoginEmail());
			params.put("username", sp.getLoginName());
			params.put("authkey", sp.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.POST, Common.API_URL + "g/reading/d", params, true) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<ReadingItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							itemList.add(new ReadingItem(object));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("readings", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	/**
	 * Sends only the reading id, group and user to the readed endpoint; its reply is reduced to
	 * the result flag, and no list is put in the Bundle.
	 */
	public void addOrEditReaded(ReadingItem item) {
		final Message message = newMessage(10017, null, false);
		Map params = new HashMap<>();
		try {
			params.put("idx", item.getReadingId());
			params.put("groupidx", item.getTeamId());
			params.put("userid", sp.getLoginEmail());
			params.put("username", sp.getLoginName());
			params.put("authkey", sp.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.PUT, Common.API_URL + "g/readed", params, true) {

			@Override
			public void onSuccess(JSONObject result) {
				// A missing or non-boolean result leaves false, which is what the listener then
				// reads.
				boolean res = false;
				try {
					res = result.getBoolean("result");
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	/**
	 * Takes the group from the current team stored in preferences rather than from an argument,
	 * adds the login email, and delivers the readings under readings.
	 */
	public void getReadingList() {
		final Message message = newMessage(10015, null, false);
		Map params = new HashMap<>();
		try {
			params.put("groupidx", sp.getCurrentTeamId());
			params.put("userid", sp.getLoginEmail());
			params.put("authkey", sp.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.POST, Common.API_URL + "g/reading", params, true) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<ReadingItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							itemList.add(new ReadingItem(object));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("readings", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	// MeMo
	public void addOrEditMemo(final MemoItem item) {
		// Sends the memo text with team and user details and delivers the returned memo list under
		// memos.
		final Message message = newMessage(10005, null, false);
		Map params = new HashMap<>();
		try {
			params.put("memo", item.getMemo());
			params.put("groupidx", item.getTeamId());
			params.put("groupname", item.getTeamName());
			params.put("userid", sp.getLoginEmail());
			params.put("username", sp.getLoginName());
			MemberItem myInfo = db.getMyInfo();
			// A missing member record only drops profileurl; a null profile URL inside a record is
			// put here and then skipped by getParams.
			if (myInfo != null)
				params.put("profileurl", myInfo.getProfileUrl());
			params.put("authkey", sp.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.PUT, Common.API_URL + "g/memo", params, true) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<MemoItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							itemList.add(new MemoItem(object));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("memos", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	public void deleteMemo(MemoItem item) {
		final Message message = newMessage(10007, null, false);
		Map params = new HashMap<>();
		try {
			// Prefixing "" turns the id into a String, since the parameter map is later read as
			// String to String; a numeric id of 42 goes out as "42".
			params.put("idx", "" + item.getMemoId());
			params.put("groupidx", item.getTeamId());
			params.put("userid", sp.getLoginEmail());
			params.put("username", sp.getLoginName());
			params.put("authkey", sp.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.POST, Common.API_URL + "g/memo/d", params, true) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<MemoItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							itemList.add(new MemoItem(object));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("memos", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	/**
	 * Fetches the current team's memos with no order key and delivers them under memos;
	 * getTodayMemo calls the same endpoint with order set to desc.
	 */
	public void getMemoList() {
		final Message message = newMessage(10006, null, false);
		Map params = new HashMap<>();
		try {
			params.put("groupidx", sp.getCurrentTeamId());
			params.put("authkey", sp.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.POST, Common.API_URL + "g/memo", params, true) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<MemoItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							itemList.add(new MemoItem(object));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("memos", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	/**
	 * Fetches the current team's memos newest first and keeps only today's, delivered under
	 * today_memos.
	 */
	public void getTodayMemo() {
		final Message message = newMessage(10013, null, false);
		Map params = new HashMap<>();
		try {
			params.put("groupidx", sp.getCurrentTeamId());
			params.put("authkey", sp.getLoginToken());
			params.put("order", "desc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.POST, Common.API_URL + "g/memo", params, true) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<MemoItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							MemoItem item = new MemoItem(object);
							// Only memos whose registration date Util reports as today are kept,
							// so result can be true with an empty list; of three memos dated
							// today, yesterday and today, two reach the Bundle.
							if (Util.isServerDateToday(item.getRegDate()))
								itemList.add(item);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("today_memos", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	// Video
	public void getVideoList() {
		// Lists the current team's shared videos for the logged-in user and delivers them under
		// videos.
		final Message message = newMessage(10020, null, false);
		Map params = new HashMap<>();
		try {
			params.put("groupidx", sp.getCurrentTeamId());
			params.put("userid", sp.getLoginEmail());
			params.put("authkey", sp.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.POST, Common.API_URL + "g/videoshare", params, true) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<VideoItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							itemList.add(new VideoItem(object));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("videos", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	/**
	 * Sends the video and channel fields with parentidx fixed at "0" and an empty description;
	 * channelurl is filled from the channel id. Null channel fields are left out by getParams.
	 */
	public void addOrEditVideo(VideoItem item) {
		final Message message = newMessage(10019, null, false);
		Map params = new HashMap<>();
		try {
			params.put("groupidx", item.getTeamId());
			params.put("groupname", item.getTeamName());
			params.put("parentidx", "0");
			params.put("title", item.getTitle());
			params.put("url", item.getUrl());
			params.put("thumbnailurl", item.getThumbnailUrl());
			params.put("description", "");
			params.put("channelid", item.getChannelId());
			params.put("channeltitle", item.getChannelTitle());
			params.put("channelthumbnailurl", item.getChannelThumbnailUrl());
			params.put("channelurl", item.getChannelId());
			params.put("userid", sp.getLoginEmail());
			params.put("username", sp.getLoginName());
			params.put("authkey", sp.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.PUT, Common.API_URL + "g/videoshare", params, true) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<VideoItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							itemList.add(new VideoItem(object));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("videos", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	/**
	 * Unlike the other deletes, which POST to a /d path, this one uses HTTP DELETE on the
	 * videoshare path, with the id as a String and parentidx "0".
	 */
	public void deleteVideo(VideoItem item) {
		final Message message = newMessage(10021, null, false);
		Map params = new HashMap<>();
		try {
			params.put("idx", "" + item.getVideoId());
			params.put("parentidx", "0");
			params.put("groupidx", item.getTeamId());
			params.put("userid", sp.getLoginEmail());
			params.put("username", sp.getLoginName());
			params.put("authkey", sp.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ApiRequest(this, message, Request.Method.DELETE, Common.API_URL + "g/videoshare", params, true) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray array;
				ArrayList<VideoItem> itemList = new ArrayList<>();
				boolean res = false;
				try {
					res = result.getBoolean("result");
					if (res) {
						array = result.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							itemList.add(new VideoItem(object));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.getData().putBoolean("result", res);
				message.getData().putParcelableArrayList("videos", itemList);
			}

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess(String response) {
			}
		}.ajax();
	}

	/**
	 * Obtains a pooled Message aimed at this Handler, so arg1 and arg2 start at 0 and stay there
	 * on success, and attaches a new Bundle with progressMessage and showErrorMessage. Every
	 * caller in this class passes null and false.
	 */
	private Message newMessage(int what, String progressMessage, boolean showErrorMessage) {
		Message m = Message.obtain(Api.this, what);
		Bundle d = new Bundle();
		d.putString("progressMessage", progressMessage);
		d.putBoolean("showErrorMessage", showErrorMessage);
		m.setData(d);
		return m;
	}

	/**
	 * Runs on this Handler's Looper after a ResponseTask sends the Message; if no listener is set
	 * or it has been collected, the Message is dropped without any error.
	 */
	@Override
	public void handleMessage(Message msg) {
		if (ref != null && ref.get() != null) {
			ref.get().handleApiMessage(msg);
		}
	}

	// ResponseTask
	private static class ResponseTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Carries one reply from Volley's callback to a pool thread; result is checked first and
		 * then stringResult to pick which ApiRequest handler runs, and errorCode is kept alongside
		 * them.
		 */
		protected ApiRequest request;
		protected JSONObject result;
		protected String stringResult, errorCode;

		ResponseTask(ApiRequest request, JSONObject result, String stringResult, String errorCode) {
			this.request = request;
			this.result = result;
			this.stringResult = stringResult;
			this.errorCode = errorCode;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs the parsing off the Looper thread, so building item lists does not hold up that
			// thread; when neither result is set, the error handler runs instead.
			if (result != null)
				request.onSuccess(result);
			else if (stringResult != null)
				request.onSuccess(stringResult);
			else
				request.onError();

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// onPostExecute runs on the main thread after doInBackground has filled the Bundle, so
			// the Message the listener receives is already complete.
			request.api.sendMessage(request.message);
		}

		public void run() {
			// THREAD_POOL_EXECUTOR lets several replies be parsed at once, so Messages can reach
			// the listener in a different order from the one in which requests were sent.
			executeOnExecutor(THREAD_POOL_EXECUTOR);
		}
	}

	// ApiRequest
	private abstract static class ApiRequest implements Response.Listener<String>, Response.ErrorListener {
		/**
		 * The Api whose Handler receives the Message, and so whose listener sees the reply.
		 */
		protected Api api;
		protected StringRequest request;
		protected Message message;
		protected String paramString;
		protected boolean addAuthorization;

		/**
		 * Called on a pool thread with the parsed JSON reply; implementations write their output
		 * into message's Bundle.
		 */
		public abstract void onSuccess(JSONObject response);

		public abstract void onSuccess(String response);

		/**
		 * Called on a pool thread when the reply was missing or not JSON, or when the request
		 * failed with an HTTP or network error.
		 */
		public abstract void onError();

		/**
		 * Builds the Volley request but does not queue it; nothing is sent until ajax is called.
		 */
		public ApiRequest(final Api api, final Message message, final int method, String url, final Map<String, String> params, final boolean addAuthorizationToken) {
			this.api = api;
			this.message = message;
			this.addAuthorization = addAuthorizationToken;

			if (method == Request.Method.GET && params != null && params.size() > 0) {
				Object[] objectParams = new Object[params.size()];

				int index = 0;
				for (String s : params.keySet()) {
					try {
						objectParams[index] = s + "=" + URLEncoder.encode(String.valueOf(params.get(s)), "utf-8");
					} catch (UnsupportedEncodingException e) {
						objectParams[index] = s + "=" + String.valueOf(params.get(s));
					}
					++index;
				}
				url += "?" + TextUtils.join("&", objectParams);
			}

			// Volley calls this object back through onResponse and onErrorResponse, which the
			// queue from Volley.newRequestQueue delivers on the main thread.
			request = new StringRequest(method, url, this, this) {

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {

					Map<String, String> currentHeaders = super.getHeaders();
					// Volley's default header map is an immutable empty map, so it is replaced by
					// a Hashtable before any put; a Hashtable rejects null, so every header value
					// put below must be non-null.
					if (currentHeaders == null || currentHeaders.equals(Collections.emptyMap()))
						currentHeaders = new Hashtable<String, String>();

					currentHeaders.put("Cache-Control", "no-cache");
					currentHeaders.put("APPLICATION_VERSION", api.app.getVersion());
					currentHeaders.put("Accept-Language", api.app.getLocale());
					currentHeaders.put("OS", api.app.getOS());
					if (addAuthorizationToken) {
						// The token is read from the application singleton each time headers are
						// built, so a login change made after the request was constructed is used
						// when it is sent.
						currentHeaders.put("Authorization", BaseApplication.getInstance().getSPController().getLoginToken());
					}
					currentHeaders.put("Content-type", "application/x-www-form-urlencoded");

					if (LogUtil.DEBUG_MODE) {
						StringBuilder sb = new StringBuilder();
						for (String key : currentHeaders.keySet()) {
							sb.append(key);
							sb.append(": ");
							// keep the login token out of the log
							sb.append("Authorization".equals(key) ? "***" : currentHeaders.get(key));
							sb.append("\n");
						}
						LogUtil.log("API_REQUEST", "HEADER===\n" + sb.toString());
					}
					return currentHeaders;
				}

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> currentParams = super.getParams();
					// Request.getParams returns null by default in Volley, so a new Hashtable
					// takes its place before the caller's parameters are copied in.
					if (currentParams == null || currentParams.equals(Collections.emptyMap()))
						currentParams = new Hashtable<String, String>();
					// Hashtable rejects null values: a field left null (a video's channel, say) is
					// not sent.
					for (Map.Entry<String, String> e : params.entrySet())
						if (e.getValue() != null)
							currentParams.put(e.getKey(), e.getValue());
					return currentParams;
				}

			};
			request.setShouldCache(false);

			// A 20 second timeout with zero retries means a slow server gives one onErrorResponse
			// without a network response, so arg2 becomes -2.
			request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			if (LogUtil.DEBUG_MODE) {
				LogUtil.log("API_REQUEST", "URL : " + request.getUrl());
				try {
					// getBody builds the form body through getParams, so in debug mode the
					// parameters are read once here at construction as well as when the request is
					// sent.
					if (request.getBody() != null)
						LogUtil.log("API_REQUEST", "BODY : " + new String(request.getBody()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onResponse(String response) {
			// A null body takes the same path as an unparsable one below.
			if (response == null) {
				message.arg1 = -1;
				onReceiveResponse(null, null, "NO_RESPONSE");
				return;
			}

			if (LogUtil.DEBUG_MODE && response != null) {
				LogUtil.log("API_REQUEST", "RESPONSE : " + response.toString());
			}

			JSONObject responseJSONObject = null;
			try {
				responseJSONObject = new JSONObject(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A body that is not a JSON object, such as an HTML page returned with status 200,
			// counts as no response: arg1 becomes -1, the error code is NO_RESPONSE and arg2 stays
			// 0.
			if (responseJSONObject == null) {
				message.arg1 = -1;
				onReceiveResponse(null, null, "NO_RESPONSE");
				return;
			}

			onReceiveResponse(responseJSONObject, null, null);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			message.arg1 = -1;

			// A 500 reply gives arg1 -1, arg2 500 and error code "500"; a timeout or lost
			// connection has no NetworkResponse, so arg2 is -2.
			NetworkResponse networkResponse = error.networkResponse;
			if (networkResponse == null)
				message.arg2 = -2;
			else {
				message.arg2 = networkResponse.statusCode;
			}

			onReceiveResponse(null, null, String.valueOf(message.arg2));
		}

		/**
		 * Queues the request on the shared queue and records its Message as in flight until a
		 * response or error arrives.
		 */
		public void ajax() {
			requestQueue.add(request);
			synchronized (messageQueue) {
				messageQueue.add(message);
			}
		}

		private void onReceiveResponse(JSONObject result, String stringResult, String errorCode) {
			synchronized (messageQueue) {
				// Message does not override equals, so remove matches by identity and takes out
				// only this request's entry, even when another call queued a Message with the same
				// what code.
				messageQueue.remove(message);
			}
			new ResponseTask(this, result, stringResult, errorCode).run();
		}
	}

	/**
	 * Receives completed requests from handleMessage through handleApiMessage, which reads the
	 * what code, arg1, arg2 and Bundle; the other two methods are not called in this class.
	 */
	public interface ApiListener {

		void handleApiMessage(Message message);

		BaseActivity getApiActivity();

		FragmentManager getApiFragmentManager();
	}
}
