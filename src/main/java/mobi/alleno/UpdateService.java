/*
 * Runs one sync of the logged-in VK user's data on a background HandlerThread and reports its
 * stages through local broadcasts. onStartCommand posts startUpdate, which fetches friends;
 * analyzeFriends then diffs them against the database and writes friend rows and log items.
 * analyzeGuests, analyzeFof (with requestSpyData) and fetchUsers follow, each started once the
 * step before it finishes. The chain ends in finishUpdate, which saves the time on success,
 * broadcasts the final status and stops the service. The steps share updateStatus, dbManager,
 * userRequests, userRequestCounter, newUsers and tempResp, and dbManager is opened and closed
 * around each block of database work.
 */
package mobi.alleno;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKRequest.VKRequestListener;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import mobi.alleno.components.FLogItem;
import mobi.alleno.components.FriendsModel;
import mobi.alleno.components.FriendsPair;
import mobi.alleno.components.GLogItem;
import mobi.alleno.components.GuestsModel;
import mobi.alleno.components.JSONParser;
import mobi.alleno.components.MyVkSettings;
import mobi.alleno.components.SpyLogItem;
import mobi.alleno.components.SpyModel;
import mobi.alleno.components.UserItem;
import mobi.alleno.database.DatabaseManager;
import mobi.alleno.database.DatabaseManager.AppValue;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateService extends Service {
	/**
	 * Status codes sent under KEY_STATUS. STATUS_WORKING also stops onStartCommand from starting a
	 * second run while one is in progress.
	 */
	public static final int STATUS_WORKING = 17;
	public static final int STATUS_COMPLETE = 34;
	public static final int STATUS_DECLINED = 51;
	public static final int STATUS_ERROR = 85;
	public static final int STATUS_ERROR_AUTH = 68;
	
	/**
	 * Action of every local broadcast. KEY_DESCRIPTION is present only when a stage message string
	 * could be resolved.
	 */
	public static final String ACTION_BROADCAST = "mobi.alleno.UpdateService_action.broadcast";
	public static final String KEY_STATUS = "mobi.alleno.UpdateService_key.status";
	public static final String KEY_DESCRIPTION = "mobi.alleno.UpdateService_key.description";
	
	/**
	 * Minimum gap since the last completed update: 15 * 60 * 1000 = 900000 ms.
	 */
	private static final long UPDATE_LAPSE = 15 * 60 * 1000L; //15 min
	
	private DatabaseManager dbManager;
	private Handler handler;
	private HandlerThread thread;
	
	/**
	 * Starts at 0, which matches no status constant, so the first start always proceeds.
	 */
	private int updateStatus = 0;
	/**
	 * users.get requests chained by fetchUsers. userRequestCounter counts how many of them have
	 * returned, and the error listener uses it to find the requests that have not run yet.
	 */
	private ArrayList<VKRequest> userRequests;
	private int userRequestCounter = 0;
	/**
	 * Users parsed from each batch collect here until the last batch writes them all at once.
	 */
	private HashSet<UserItem> newUsers = new HashSet<UserItem>();
	/**
	 * Holds at most the first 100 characters of the last friends response, which the friends error
	 * report includes.
	 */
	private String tempResp = null;
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recorded before the status check, so a start that is ignored during a run still moves
		// the id that finishUpdate passes to stopSelf.
		lastStartId = startId;
		if(updateStatus != STATUS_WORKING) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Defaults to 0 when no update has ever completed, so the elapsed-time check passes.
			long updateTime = prefs.getLong(MyVkSettings.PREFERENCE_UPDATE_TIME, 0);
		
			updateStatus = STATUS_WORKING;
			
			// The thread and handler are created lazily and reused by later starts until onDestroy
			// quits the thread.
			if(thread == null) {
				thread = new HandlerThread("UpdateService Thread");
				thread.start();
			}
			if(handler == null) {
				handler = new Handler(thread.getLooper());
			}
			
			// Example: if the last completed update was 10 minutes ago, 600000 ms is not above
			// 900000, so the declined branch runs.
			if(VKSdk.isLoggedIn() && (System.currentTimeMillis() - updateTime) > UPDATE_LAPSE) {
				int uid = Integer.parseInt(VKSdk.getAccessToken().userId);
				handler.post(new Runnable() {
					@Override
					public void run() {
						startUpdate(uid);
					}
				});
			} else {
				//sleep to prevent update spam
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException exp) {
							exp.printStackTrace();
						}
						// DECLINED does not write the update time, so the next start after the
						// lapse still runs a full update.
						finishUpdate(STATUS_DECLINED);
					}
				});
			}
		}
		// START_NOT_STICKY keeps the system from recreating the service after it is killed.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		if(thread != null) {
			// Quitting the looper drops any runnable still queued on the worker thread.
			thread.quit();
		}
		super.onDestroy();
	}
	
	/**
	 * Sends only the status; finishUpdate uses it for the final result.
	 */
	private void broadcastProgress() {
		Intent intent = new Intent(ACTION_BROADCAST);
		intent.putExtra(KEY_STATUS, updateStatus);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * description is a string resource id. If the lookup fails, the broadcast still goes out
	 * without KEY_DESCRIPTION.
	 */
	private void broadcastProgress(int description) {
		Intent intent = new Intent(ACTION_BROADCAST);
		intent.putExtra(KEY_STATUS, updateStatus);
		try {
			String strDesc = getResources().getString(description);
			intent.putExtra(KEY_DESCRIPTION, strDesc);
		} catch (Resources.NotFoundException exp) {
			//Nothing
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void startUpdate(int vkUserId) {
		broadcastProgress(R.string.service_update_message_1);
		
		// Created once per run and scoped to vkUserId. Every later step reuses this instance, so
		// it must be set before analyzeFriends runs.
		dbManager = new DatabaseManager(this);
		dbManager.setUser(vkUserId);
		dbManager.open();
		// Null means no friends refresh has been stored for this user, which marks the first run.
		final Long fRefreshTime = dbManager.getAppValueLong(DatabaseManager.AppValue.F_REFRESH_TIME);
		dbManager.close();
		
		// recent is 1 only on the first run; analyzeFriends reads the recent list only in that
		// case.
		VKParameters parameters = VKParameters.from("recent", (fRefreshTime == null) ? 1 : 0);
		VKRequest request = new VKRequest("execute.getFriends_2v", parameters);
		request.executeWithListener(new VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				broadcastProgress(R.string.service_update_message_2);
				
				if (response.responseString != null) {
					// Example: a 250-character response keeps substring(0, 100), and a
					// 40-character one is kept whole.
					tempResp = response.responseString.substring(0,
							(response.responseString.length() <= 100) ? response.responseString.length() : 100);
				}
				FriendsModel fm = new FriendsModel(response.json);
				// A response with no friends list is treated as failed and ends the run with
				// STATUS_ERROR.
				if (fm.getFriends() != null) {
					analyzeFriends(fm, fRefreshTime);
				} else {
					finishUpdate(STATUS_ERROR);
				}
			}

			@Override
			public void onError(VKError error) {
								
				// Only a null error or one without an apiError is reported to the analytics
				// tracker as non-fatal. API errors go straight to finishUpdate.
				if ((error == null) || (error.apiError == null)) {
					StringBuilder esb = new StringBuilder("Friends Exception. ");
					if (error == null) {
						esb.append("Error is Null.");
						esb.append("\ntempResp = " + tempResp);
					} else {
						esb.append("Error not Null.");
						esb.append("\ntempResp = " + tempResp);
						esb.append("\napiError = " + error.apiError);
						esb.append("\nhttpError = " + error.httpError);
						esb.append("\nerrorCode = " + error.errorCode);
						esb.append("\nerrorMessage = " + error.errorMessage);
						esb.append("\nerrorReason = " + error.errorReason);
						esb.append("\ncaptchaSid = " + error.captchaSid);
						esb.append("\ncaptchaImg = " + error.captchaImg);
					}
					Tracker tracker = ((MyVkApplication) getApplication()).getTracker();
					tracker.send(new HitBuilders.ExceptionBuilder().setDescription(esb.toString()).setFatal(false).build());
				}
								
				finishUpdate(error);
			}

			@Override
			public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
				// Nothing
			}
		});
	}
	
	/**
	 * Diffs the server friend list and each friend's mutual-id string against the stored ones,
	 * builds inserts, updates, deletes and log items, and writes them. It then hands the guest
	 * items and the server time to analyzeGuests.
	 */
	private void analyzeFriends(FriendsModel fm, Long fRefreshTime) {
		long refreshTime = fm.getTime();
		dbManager.open();
		
		dbManager.setUserInfo(fm.getUser());
		HashSet<Integer> deleteSet = dbManager.getFriends();
		HashSet<Integer> addSet = fm.getFriends();
		// Both sets are mutated: addSet keeps only new friends and deleteSet only removed ones.
		// Example: stored {1,2,3} and server {2,3,4} leave addSet {4} and deleteSet {1}.
		removeSameItems(addSet, deleteSet);
		
		//possibly in ids
		SparseArray<String> insertMap = fm.getFriendsMap();
		// insertMap holds the server's string of mutual ids for each friend, and updateMap the
		// stored strings. After the loop, insertMap keeps only the entries of new friends, and
		// updateMap keeps the rows to rewrite.
		SparseArray<String> updateMap = dbManager.getFriendsMap();
		SparseArray<HashSet<Integer>> addMap = new SparseArray<HashSet<Integer>>();
		SparseArray<HashSet<Integer>> deleteMap = new SparseArray<HashSet<Integer>>();
		
		//formatting
		for(int i = insertMap.size() - 1; i >= 0; i--) {
			int key = insertMap.keyAt(i);
			//ignore
			if(addSet.contains(key)) {
				continue;
			}
			//update/insert
			if ((insertMap.get(key) != null) && (updateMap.get(key) != null)) {
				// Identical strings need no write, so the row is dropped from the update set.
				if (insertMap.get(key).equals(updateMap.get(key))) {
					updateMap.remove(key);
				} else { //different
					//preferences (saving mutual friends)
					try {
						HashSet<Integer> add = JSONParser.parseIntArray(insertMap.get(key), new HashSet<Integer>());
						HashSet<Integer> delete = JSONParser.parseIntArray(updateMap.get(key), new HashSet<Integer>());
						removeSameItems(add, delete);
						// Ids that are themselves new or removed friends are left out of the pair
						// changes; they are already logged as friend changes.
						add.removeAll(addSet);
						delete.removeAll(deleteSet);
						if (add.size() > 0) {
							addMap.put(key, add);
						}
						if (delete.size() > 0) {
							deleteMap.put(key, delete);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					//update database
					updateMap.put(key, insertMap.get(key));
				}
			} else if (insertMap.get(key) != null) { //new mutual friends
				updateMap.put(key, insertMap.get(key));
			} else if (updateMap.get(key) != null) { //no mutual friends
				if (deleteSet.size() > 0) { //delete some mutuals
					try {
						JSONArray oldArray = new JSONArray(updateMap.get(key));
						JSONArray newArray = new JSONArray();
						for (int j = 0; j < oldArray.length(); j++) {
							int ij = oldArray.getInt(j);
							if (!deleteSet.contains(ij)) {
								newArray.put(ij);
							}
						}
						// Example: stored "[1,2,3]" with deleteSet {2} becomes "[1,3]". If every
						// id is removed, null is stored.
						if (oldArray.length() != newArray.length()) { //save only if some was deleted
							updateMap.put(key, (newArray.length() == 0) ? null : newArray.toString());
						} else { //nothing to update
							updateMap.remove(key);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else { //nothing to delete
					updateMap.remove(key);
				}
			}
			//delete from future use
			insertMap.remove(key);
		}
		//cleaning deleted friends:
		for (int i : deleteSet) {
			updateMap.remove(i);
		}
		
		// extractUniquePairs empties addMap and deleteMap, and returns null when a map has no
		// entries.
		ArrayList<FriendsPair> addPairs = extractUniquePairs(addMap);
		ArrayList<FriendsPair> deletePairs = extractUniquePairs(deleteMap);
		
		ArrayList<FLogItem> fLogItems = new ArrayList<FLogItem>();
		HashSet<GLogItem> gLogItems = new HashSet<GLogItem>();
		// Later runs log friend adds and deletes, guest items for the same ids and mutual-pair
		// changes at the server time. The first run logs only the recent friends, with time 0.
		if(fRefreshTime != null) {
			addToFLogItems(fLogItems, addSet, FLogItem.STATUS_ADD, refreshTime);
			addToFLogItems(fLogItems, deleteSet, FLogItem.STATUS_DEL, refreshTime);
			addToGLogItems(gLogItems, addSet, refreshTime);
			addToGLogItems(gLogItems, deleteSet, refreshTime);
			if(addPairs != null) {
				addToFLogItems(fLogItems, addPairs, FLogItem.STATUS_ADD, refreshTime);
			}
			if(deletePairs != null) {
				addToFLogItems(fLogItems, deletePairs, FLogItem.STATUS_DEL, refreshTime);
			}
			dbManager.updateAppValue(AppValue.F_REFRESH_TIME, refreshTime);
		} else { //FLog is available only from second update
			if(fm.getRecent() != null) {
				addToFLogItems(fLogItems, fm.getRecent(), FLogItem.STATUS_ADD, 0);
			}
			dbManager.insertIntoAppValue(AppValue.F_REFRESH_TIME, refreshTime);
		}
			
		broadcastProgress(R.string.service_update_message_3);
		// Each write is skipped when its collection is empty.
		if(insertMap.size() > 0) {
			dbManager.insertIntoFriends(insertMap);
		}
		if(updateMap.size() > 0) {
			dbManager.updateFriends(updateMap);
		}
		if(deleteSet.size() > 0) {
			dbManager.deleteFromFriends(deleteSet);
		}
		if(fLogItems.size() > 0) {
			dbManager.insertIntoFLog(fLogItems);
		}
		
		dbManager.close();
		// gLogItems is empty on the first run, since it is filled only when a friends refresh time
		// was already stored.
		analyzeGuests(gLogItems, refreshTime);
	}
	
	/**
	 * Requests guests from the stored guest time on, merges in the friend-change guest items,
	 * stores the result and moves G_REFRESH_TIME to the friends refresh time. Both outcomes
	 * continue to analyzeFof.
	 */
	private void analyzeGuests(final HashSet<GLogItem> gLogItems, final long refreshTime) {
		broadcastProgress(R.string.service_update_message_4);
		
		//VKRequest GuestsAPI
		dbManager.open();
		final Long gRefreshTime = dbManager.getAppValueLong(DatabaseManager.AppValue.G_REFRESH_TIME);
		dbManager.close();
		
		// When no guest time is stored, a fixed start_time constant is sent instead.
		VKParameters parameters = VKParameters.from("v", "4.9", "start_time", (gRefreshTime == null) ? 1325380812L : gRefreshTime);
		VKRequest request = new VKRequest("execute.getGuests", parameters);
		request.executeWithListener(new VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				GuestsModel gm = new GuestsModel(response.json, 600L);
				if(gLogItems.size() > 0) {
					gm.addGuests(gLogItems);
				}
				
				dbManager.open();
				dbManager.insertIntoGLog(gm.getGuests());
				// Updates the row if one existed, otherwise inserts it.
				if(gRefreshTime != null) {
					dbManager.updateAppValue(AppValue.G_REFRESH_TIME, refreshTime);
				} else {
					dbManager.insertIntoAppValue(AppValue.G_REFRESH_TIME, refreshTime);
				}
				dbManager.close();
				
				analyzeFof(refreshTime);
			}
			
			@Override
			public void onError(VKError error) {
				// A guests failure does not end the run. G_REFRESH_TIME is left unchanged, so the
				// next run asks for the same range again.
				analyzeFof(refreshTime);
			}
		});
	}
	
	/**
	 * Builds numbered parameters from the stored spy ids and pauses the calling thread for 700 ms
	 * before requesting them. Example: ids [7, 9] give id_1=7 and id_2=9.
	 */
	private void analyzeFof(final long refreshTime) {
		dbManager.open();
		ArrayList<Integer> currentIds = dbManager.getSpyActiveIds();
		dbManager.close();
		
		if(currentIds.size() > 0) {
			VKParameters parameters = new VKParameters();
			for(int i = 0; i < currentIds.size(); i++) {
				parameters.put("id_" + (i + 1), currentIds.get(i));
			}
			try {
				Thread.sleep(700);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			requestSpyData(parameters, refreshTime);
		} else {
			// With no spy ids there is nothing to compare, so the chain goes straight to
			// fetchUsers.
			fetchUsers();
		}
	}
	
	/**
	 * Compares each id's returned string with the stored one, logs the values that were added or
	 * removed, and saves the changed rows. Both outcomes continue to fetchUsers.
	 */
	private void requestSpyData(VKParameters parameters, final long refreshTime) {
		VKRequest request = new VKRequest("execute.fof", parameters);
		request.executeWithListener(new VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				SpyModel sm = new SpyModel(response.json);
				
				dbManager.open();
				SparseArray<String> currentItems = sm.getSpyItems();
				SparseArray<String> previousItems = dbManager.getSpyItems();
				ArrayList<SpyLogItem> spyLogItems = new ArrayList<SpyLogItem>();
				
				for(int i = currentItems.size() - 1; i >= 0; i--) {
					int key = currentItems.keyAt(i);
					//compare only with already stored items
					if(previousItems.get(key) != null) {
						//no change
						if (currentItems.get(key).equals(previousItems.get(key))) {
							// Removing unchanged rows leaves updateSpy only the changed and newly
							// seen ones.
							currentItems.remove(key);
						} else { //different
							//preferences (activity bits)
							try {
								HashSet<Integer> add = JSONParser.parseIntArray(currentItems.get(key), new HashSet<Integer>());
								HashSet<Integer> delete = JSONParser.parseIntArray(previousItems.get(key), new HashSet<Integer>());
								// Values present only in the new string are logged as EVENT_ADD, and
								// values present only in the old one as EVENT_DEL.
								removeSameItems(add, delete);
								
								if(add.size() > 0) {
									addToSpyLogItems(spyLogItems, add, key, SpyLogItem.EVENT_ADD, refreshTime);
								}
								if(delete.size() > 0) {
									addToSpyLogItems(spyLogItems, delete, key, SpyLogItem.EVENT_DEL, refreshTime);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				if (currentItems.size() > 0) {
					dbManager.updateSpy(currentItems);
				}
				if(spyLogItems.size() > 0) {
					dbManager.insertIntoSpyLog(spyLogItems);
				}
				dbManager.close();
				
				fetchUsers();
			}
			
			@Override
			public void onError(VKError error) {
				//get real "profile" data
				fetchUsers();
			}
		});
	}
	
	/**
	 * Finds every referenced id that is missing from the users table and fetches it with users.get
	 * in chained batches of up to 900.
	 */
	private void fetchUsers() {
		broadcastProgress(R.string.service_update_message_5);
		
		dbManager.open();
		HashSet<Integer> newUserIds = dbManager.getAllIds();
		HashSet<Integer> dbUserIds = dbManager.getUserIds();
		dbManager.close();
		
		// Example: getAllIds {1,2,3} minus getUserIds {2} leaves {1,3} to fetch.
		newUserIds.removeAll(dbUserIds);
		
		VKRequestListener accumulativeRequestListener = new VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				userRequestCounter++;
				HashSet<UserItem> users = JSONParser.parseUsersResponse(response.json);
				newUsers.addAll(users);
				try {
					// Waits 500 ms between batches before the next chained request runs.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(VKError error) {
				// Calls clearAfterRequests on the requests from index size-2 down to
				// userRequestCounter, then ends the run with an error.
				for(int i = userRequests.size() - 2; i >= userRequestCounter; i--) { //-2 because current request throws error too
					userRequests.get(i).clearAfterRequests();
				}
				userRequestCounter++;
				finishUpdate(error);
			}
		};
		//listener for the last request of the chain
		VKRequestListener lastRequestListener = new VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				userRequestCounter++;
				HashSet<UserItem> users = JSONParser.parseUsersResponse(response.json);
				newUsers.addAll(users);
				
				dbManager.open();
				// Users from every batch are written only here, so a chain that fails partway
				// writes none of them.
				dbManager.insertIntoUsers(newUsers);
				dbManager.close();
				
				finishUpdate(STATUS_COMPLETE);
			}
			
			@Override
			public void onError(VKError error) {
				if ((error == null) || (error.apiError == null)) {
					StringBuilder esb = new StringBuilder("Users Exception. ");
					if (error == null) {
						esb.append("Error is Null.");
					} else {
						esb.append("Error not Null.");
						esb.append("\napiError = " + error.apiError);
						esb.append("\nhttpError = " + error.httpError);
						esb.append("\nerrorCode = " + error.errorCode);
						esb.append("\nerrorMessage = " + error.errorMessage);
						esb.append("\nerrorReason = " + error.errorReason);
						esb.append("\ncaptchaSid = " + error.captchaSid);
						esb.append("\ncaptchaImg = " + error.captchaImg);
					}
					Tracker tracker = ((MyVkApplication) getApplication()).getTracker();
					tracker.send(new HitBuilders.ExceptionBuilder().setDescription(esb.toString()).setFatal(false).build());
				}
				
				finishUpdate(error);
			}
		};
		
		int splitCounter = 0;
		StringBuilder sb = new StringBuilder();
		// Example: 2000 ids make batches of 900, 900 and 200. Each batch is chained after the one
		// before, and only the last batch gets lastRequestListener.
		userRequests = new ArrayList<VKRequest>(newUserIds.size() / 900 + 1);
		for(int i : newUserIds) {
			sb.append(i + ",");
			splitCounter++;
			
			// A batch closes at every multiple of 900 and at the final id. With exactly 900 ids,
			// both conditions hit at once and one request is built.
			if((splitCounter % 900 == 0) || (splitCounter == newUserIds.size())) {
				// Drops the trailing comma; the batch always has at least one id here.
				sb.deleteCharAt(sb.length() - 1);
				VKParameters parameters = VKParameters.from("user_ids", sb.toString(), "fields", "sex,bdate,photo_100,photo_200,photo_max_orig");
				VKRequest request = new VKRequest("users.get", parameters, VKRequest.HttpMethod.POST);
				// The first batch has no predecessor and is started after the loop instead.
				if(userRequests.size() > 0) {
					if(splitCounter == newUserIds.size()) {
						request.executeAfterRequest(userRequests.get(userRequests.size() - 1), lastRequestListener);
					} else {
						request.executeAfterRequest(userRequests.get(userRequests.size() - 1), accumulativeRequestListener);
					}
				}
				userRequests.add(request);
				sb.delete(0, sb.length());
			}
		}
		if(userRequests.size() > 0) {
			// A single batch must carry lastRequestListener, because the final write and
			// finishUpdate happen only there.
			if(userRequests.size() == 1) {
				userRequests.get(0).executeWithListener(lastRequestListener);
			} else {
				userRequests.get(0).executeWithListener(accumulativeRequestListener);
			}
		} else {
			// With no missing users, the run completes without any request.
			finishUpdate(STATUS_COMPLETE);
		}
	}
	
	private void finishUpdate(VKError error) {
		// API error code 5 maps to STATUS_ERROR_AUTH. Any other error, including null, maps to
		// STATUS_ERROR.
		if(error != null && error.apiError != null && error.apiError.errorCode == 5) {
			finishUpdate(STATUS_ERROR_AUTH);
		} else {
			finishUpdate(STATUS_ERROR);
		}
	}
	
	private void finishUpdate(int status) {
		//remember time of the last successful update
		if(status == STATUS_COMPLETE) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putLong(MyVkSettings.PREFERENCE_UPDATE_TIME, System.currentTimeMillis());
			prefsEditor.commit();
		}
		
		// The status is set before broadcasting so the intent carries it. The start id is read
		// first, so a start that comes after the status changed keeps the service, and its thread,
		// for its own run; otherwise stopSelf leads to onDestroy, which quits the worker thread.
		int startId = lastStartId;
		updateStatus = status;
		broadcastProgress();
		stopSelf(startId);
	}
	
	/**
	 * Removes every shared element from both sets. Example: A {1,2,3} and B {2,3,4} become A {1}
	 * and B {4}.
	 */
	private void removeSameItems(Set<Integer> setA, Set<Integer> setB) {
		for(Iterator<Integer> iterator = setA.iterator(); iterator.hasNext();) {
			Integer element = iterator.next();
			if(setB.remove(element)) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Empties the map passed in. Each pass resets at index 0, picks the key with the largest set
	 * (the earliest one wins a tie, since the test is strict), emits a pair for each id in that
	 * set unless result already contains an equal pair, removes the key and starts again.
	 */
	private ArrayList<FriendsPair> extractUniquePairs(SparseArray<HashSet<Integer>> mutual) {
		ArrayList<FriendsPair> result = null;
		if(mutual.size() == 0) {
			return null;
		}
		
		result = new ArrayList<FriendsPair>();
		int maxKey = 0; //non-unique is impossible from diagonal
		for(int i = 0; mutual.size() > 0;) {
			int key = mutual.keyAt(i);
			//initial maxKey or bigger found
			if(i == 0 || mutual.get(key).size() > mutual.get(maxKey).size()) {
				maxKey = key;
			}
			if(i == mutual.size() - 1) { //end reached
				for(int j : mutual.get(maxKey)) {
					FriendsPair fp = new FriendsPair(maxKey, j);
					if(!result.contains(fp)) {
						result.add(fp);
					}
				}
				mutual.remove(maxKey);
				i = 0;
			} else {
				i++;
			}
		}
		return result;
	}
	
	/**
	 * Callers pass STATUS_ADD for additions and STATUS_DEL for removals.
	 */
	private void addToFLogItems(ArrayList<FLogItem> items, Collection<Integer> ids, int type, long time) {
		for(int i : ids) {
			items.add(new FLogItem(i, type, time));
		}
	}
	
	/**
	 * Each pair becomes one log item carrying both ids.
	 */
	private void addToFLogItems(ArrayList<FLogItem> items, ArrayList<FriendsPair> pairs, int type, long time) {
		for (FriendsPair p : pairs) {
			items.add(new FLogItem(p.getId_1(), p.getId_2(), type, time));
		}
	}
	
	private void addToGLogItems(HashSet<GLogItem> items, Collection<Integer> ids, long time) {
		for(int i : ids) {
			items.add(new GLogItem(i, time));
		}
	}
	
	/**
	 * Each changed value becomes one item for the watched userId, with the given event type and
	 * time.
	 */
	private void addToSpyLogItems(ArrayList<SpyLogItem> items, Collection<Integer> ids, int userId, int type, long time) {
		for(int i : ids) {
			items.add(new SpyLogItem(userId, type, i, time));
		}
	}
	
}
