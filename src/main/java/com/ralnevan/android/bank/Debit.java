package com.ralnevan.android.bank;

import android.content.Context;

import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.http.VolleyManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Balance;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.utils.RalnevanSocialRequest;
import com.ralnevan.android.social.utils.OnDialogCompleteWithMargin;
import com.ralnevan.android.social.utils.SocialErrorListener;
import com.ralnevan.android.social.utils.SocialListener;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Debit {

	private final static String TAG = "Debit";
	private final static String COIN_CURRENCY_NAME = "M币";

	private static final Debit sInstance = new Debit();

	/**
	 * The one Debit, for the calls that need an object.
	 */
	public static Debit getInstance() {
		return sInstance;
	}

	/**
	 * Shows the bank UI (the coin history page in the web dialog) over the current activity;
	 * nothing waits for its close.
	 */
	public void showUI(Context context) {
		Service.showBankUi(new Service.OnDialogComplete() {
			@Override
			public void onDismiss() {
				MLog.d(TAG, "bank UI closed");
			}
		});
	}

	/**
	 * Used by the single-request calls. Exactly one of the two methods is called for each request
	 * that reaches the server.
	 */
	public interface OnProcessTransactionComplete {    
        /**
         * Invoked when getTransaction, openTransaction, closeTransaction, cancelTransaction is completed and successful.
         * 
         * @param processTransactionResponse the object to contain the response values
         */
		public void onSuccess(Transaction processTransactionResponse);
        
        /**
         * Invoked when the request has failed.
         * 
         * @param error contains error information. 
         */
		public void onError(Error error);
	}    
	
	/**
	 * Used by the dialog flows. onCancel means the user declined or the balance was too low, and
	 * onError covers server failures and failed checks.
	 */
	public interface OnProcessTransactionWithDialogComplete {    
        /**
         * Invoked when the transaction is completed and successful.
         * 
         * @param processTransactionResponse the object to contain the response values
         */
		public void onSuccess(Transaction processTransactionResponse);
        
        /**
         * Invoked when the transaction has failed.
         * 
         * @param error contains error information. 
         */
		public void onError(Error error);
		
        /**
         * Invoked when the transaction is canceled.
         * 
         */
		public void onCancel();
	}
	
	/**
	 * Create a new purchase transaction for a single item.
	 * 
	 * Shows a dialog for user confirmation of the transaction before creating it.
     * 
	 *  
	 * @param items list that contains a single item and quantity
	 * @param comment a description about the transaction for the user
	 * @param onComplete listener whose methods are called
	 */
	public static void createTransaction(final ArrayList<BillingItem> items, final String comment, final OnProcessTransactionWithDialogComplete onComplete) {
		// Exactly one item is accepted. A null or empty list, or more than one item, fails at once
		// with code 400, and no request is sent.
		if (items == null || items.size() != 1) {
			Error er = new Error();
			er.setCode(400);
			er.setDescription("Invalid Parameter. size of BillingItems must be 1 for now.");
			onComplete.onError(er);
			return;
		}
		// These three are saved only after the size check passes, so a rejected call leaves the
		// previous values in place for reCreateTransaction. Each accepted call overwrites them;
		// only the most recent arguments are kept.
		BankDebitInternal.items = items;
		BankDebitInternal.comment = comment;
		BankDebitInternal.onComplete = onComplete;
		
		JSONObject body = new JSONObject();
		
		JSONObject params = new JSONObject();
		try {
			params.put("appId", "@app");
			body.put("params", params);
		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}
		
		// Every flow first asks bankstatus.get. A missing or false "enabled" reads as false
		// through optBoolean and ends in the 503 error below.
		RalnevanSocialRequest request = new RalnevanSocialRequest("bankstatus.get", body, new SocialListener<JSONObject>(){
			public void onGetResult(JSONObject response) {
				boolean isPurchasable  = response.optBoolean("enabled");
				if (isPurchasable){
					final BillingItem item = items.get(0);
					Inventory.getItem(item.getItem().getId(), new Inventory.OnGetItemComplete() {
						
						// The caller's BillingItem is updated in place with the fetched item data.
						// The price check and the dialog therefore use server data rather than
						// what was passed in. The same object sits in BankDebitInternal.items, so
						// a later replay starts from the updated item.
						public void onSuccess(ItemData itemUpdated) {
							// update product information
							item.setItem(itemUpdated);
							
							// get current balance
							Balance.getBalance(new Balance.OnGetBalanceComplete() {
								
								public void onSuccess(Balance balanceResult) {
									// Only the exact state "enabled" lets the purchase go on. Any
									// other state ends in error 409.
									if ("enabled".equals(balanceResult.state)) {
										// user's balance state is enabled, resume.
										int priceItemsTotal = item.getItem().getPrice()*item.getQuantity();
										int balance = balanceResult.balance;
										if (balance < priceItemsTotal) {
											// balance is not enough, show dialog and then cancel the transaction
											showNotEnoughBalanceWarning(priceItemsTotal-balance);
											onComplete.onCancel();
										} else {
											// show confirm dialog
											showConfirmBuyDialogForCreateTransaction(item, comment, priceItemsTotal, balance, onComplete);
										}
									} else {
										// user's balance state is not enabled, stop the flow with error and then show dialog
										Error er = new Error();
										er.setCode(409);
										er.setDescription("User's balance is restricted");
										onComplete.onError(er);
										// The listener is told about the error before the warning
										// dialog is shown, so onError runs even if the dialog
										// cannot be shown.
										showBalanceStateWarning();
									}
								}
								
								public void onError(Error er) {
									onComplete.onError(er);
								}
							});
						}        
						public void onError(Error er) {
							// stop the transaction with error
							onComplete.onError(er);
						}
					});
				}else{
					// service is not ready, stop the transaction
					Error er = new Error();
					er.setCode(503);
					er.setDescription("service unavailable");
					onComplete.onError(er);
				}
			}
			public void onGetError(JSONObject error) {
				onComplete.onError(Error.createFromJson(error));
			}
		}, new SocialErrorListener(){
			public void onGetError(JSONObject error) {
				onComplete.onError(Error.createFromJson(error));
			}
		});
		// The request runs asynchronously through VolleyManager, bound to the current activity.
		// The listener is called later, not before this method returns.
		VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
	}

	/**
	 * Recreate the purchase transaction with the items, comment and listener
	 * of the last createTransaction call.
	 */
	public static void reCreateTransaction() {
		// This replays the stored items, comment and listener through the full flow again. That
		// means the bank status, item, balance and dialog steps all run anew.
		Debit.createTransaction(BankDebitInternal.items, BankDebitInternal.comment, BankDebitInternal.onComplete);
	}
	
	/**
	 * Continue an existing purchase transaction in state "new".
	 * 
	 * Shows a dialog for user confirmation of the transaction before authorizing it.
     * 
     *  
	 * @param transactionId transaction ID.
	 * @param onComplete listener whose methods are called
	 */
	public static void continueTransaction(final String transactionId, final OnProcessTransactionWithDialogComplete onComplete) {
		
		JSONObject body = new JSONObject();
		
		JSONObject params = new JSONObject();
		try {
			params.put("appId", "@app");
			body.put("params", params);
		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}
		
		RalnevanSocialRequest request = new RalnevanSocialRequest("bankstatus.get", body, new SocialListener<JSONObject>(){
			public void onGetResult(JSONObject response) {
				boolean isPurchasable  = response.optBoolean("enabled");
				if (isPurchasable){
					getTransaction(transactionId,  new OnProcessTransactionComplete() {
						public void onSuccess(final Transaction transactionResult) {
							// A transaction can be continued only from state "new" and only with
							// exactly one item. Both checks run before the balance is requested.
							if ("new".equals(transactionResult.getState()) == false) {
								// transaction state must be new
								Error er = new Error();
								er.setCode(409);
								er.setDescription("Transaction State should be \"new\" and was " + transactionResult.getState());
								onComplete.onError(er);
								return;
							}
							if (transactionResult.getItems().size() != 1) {
								// invalid transaction
								Error er = new Error();
								er.setCode(400);
								er.setDescription("Invalid Transaction. only one item can be bought per transaction");
								onComplete.onError(er);
								return;
							}
							
							// get current balance
							Balance.getBalance(new Balance.OnGetBalanceComplete() {
								
								public void onSuccess(Balance balanceResult) {
									if ("enabled".equals(balanceResult.state)) {
										// user's balance state is enabled, resume.
										BillingItem item = transactionResult.getItems().get(0);
										int priceItemsTotal = item.getItem().getPrice()*item.getQuantity();
										int balance = balanceResult.balance;
										if (balance < priceItemsTotal) {
											// balance is not enough, show dialog and then cancel the transaction
											showNotEnoughBalanceWarning(priceItemsTotal-balance);
											onComplete.onCancel();
										} else {
											// show confirm dialog
											showConfirmBuyDialogForContinueTransaction(transactionResult.getId(), item, priceItemsTotal, balance, onComplete);
										}
									} else {
										// user's balance state is not enabled, stop the flow with error and then show dialog
										Error er = new Error();
										er.setCode(409);
										er.setDescription("User's balance is restricted");
										onComplete.onError(er);
										showBalanceStateWarning();
									}
								}
								
								public void onError(Error er) {
									onComplete.onError(er);
								}
							});
						}

						public void onError(Error error) {
							onComplete.onError(error);
						}
					});
				}else{
					// service is not ready, stop the transaction
					Error er = new Error();
					er.setCode(503);
					er.setDescription("service unavailable");
					onComplete.onError(er);
				}
			}
			public void onGetError(JSONObject error) {
				onComplete.onError(Error.createFromJson(error));
			}
		}, new SocialErrorListener(){
			public void onGetError(JSONObject error) {
				onComplete.onError(Error.createFromJson(error));
			}
		});
		VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
	}
	
	
	/**
	 * Cancel a pending transaction.
     * 
	 *  
	 * @param transactionId transaction ID.
	 * @param onComplete listener whose methods are called
	 */
	public static void cancelTransaction(final String transactionId, final OnProcessTransactionComplete onComplete) {
		// The request body is {"params": {"transactionId": id, "transaction": {"state":
		// "canceled"}}}.
		Transaction t = new Transaction();
		t.setState("canceled");
		JSONObject body = new JSONObject();
		JSONObject params = new JSONObject();
		try {
			params.put("transactionId", transactionId);
			params.put("transaction", t.toJson());
			body.put("params", params);
		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}
		
		RalnevanSocialRequest request = new RalnevanSocialRequest("bankdebit.update", body, new SocialListener<JSONObject>(){
			@Override
			public void onGetResult(JSONObject response) {
				onComplete.onSuccess(Transaction.createFromJson(response));
			}
			@Override
			public void onGetError(JSONObject error) {
				onComplete.onError(Error.createFromJson(error));
			}
		}, new SocialErrorListener() {
			@Override
			public void onGetError(JSONObject error) {
				onComplete.onError(Error.createFromJson(error));
			}
		});
		VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
	}

	/**
	 * Get Transaction.
     * This can be used to get the state of a pending transaction.
     * 
	 * @param transactionId transaction ID.
	 * @param onComplete listener whose methods are called
	 */
	public static void getTransaction(final String transactionId, final OnProcessTransactionComplete onComplete) {
		Transaction t = new Transaction();
		t.setState("open");
		JSONObject body = new JSONObject();
		JSONObject params = new JSONObject();
		try {
			params.put("transactionId", transactionId);
			params.put("transaction", t.toJson());
			body.put("params", params);
		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}
		
		RalnevanSocialRequest request = new RalnevanSocialRequest("bankdebit.get", body, new SocialListener<JSONObject>(){
			@Override
			public void onGetResult(JSONObject response) {
				onComplete.onSuccess(Transaction.createFromJson(response));
			}
			@Override
			public void onGetError(JSONObject error) {
				onComplete.onError(Error.createFromJson(error));
			}
		}, new SocialErrorListener() {
			@Override
			public void onGetError(JSONObject error) {
				onComplete.onError(Error.createFromJson(error));
			}
		});
		VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
	}
	
	/**
	 * getPendingTransactions.
     * Asks bankdebit.get without a transaction id for the user's transaction that is still pending
     * (new, authorized or open); with none, the server's error 404 reaches onError.
     * 
	 * @param onComplete listener whose methods are called
	 */
	public static void getPendingTransactions(OnProcessTransactionComplete onComplete) {
		// A null id leaves transactionId out of the request (JSONObject.put drops a null value).
		getTransaction(null, onComplete);
	}

	/**
	 * Open a transaction.
     * 
	 * @param transactionId a transaction identifier returned from the create request
	 * @param onComplete listener whose methods are called
	 */
	public static void openTransaction(final String transactionId, final OnProcessTransactionComplete onComplete) {
		Transaction t = new Transaction();
		t.setState("open");
		JSONObject body = new JSONObject();
		JSONObject params = new JSONObject();
		try {
			params.put("transactionId", transactionId);
			params.put("transaction", t.toJson());
			body.put("params", params);
		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}

		RalnevanSocialRequest request = new RalnevanSocialRequest("bankdebit.update", body, new SocialListener<JSONObject>(){
			@Override
			public void onGetResult(JSONObject response) {
				onComplete.onSuccess(Transaction.createFromJson(response));
			}
			@Override
			public void onGetError(JSONObject error) {
				onComplete.onError(Error.createFromJson(error));
			}
		}, new SocialErrorListener() {
			@Override
			public void onGetError(JSONObject error) {
				onComplete.onError(Error.createFromJson(error));
			}
		});
		VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
	}
	
	/**
	 * Close a transaction.
     * 
	 * @param transactionId a transaction identifier returned from the create request
	 * @param onComplete listener whose methods are called
	 */
	public static void closeTransaction(final String transactionId, final OnProcessTransactionComplete onComplete) {
		Transaction t = new Transaction();
		t.setState("closed");
		JSONObject body = new JSONObject();
		JSONObject params = new JSONObject();
		try {
			params.put("transactionId", transactionId);
			params.put("transaction", t.toJson());
			body.put("params", params);
		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}

		RalnevanSocialRequest request = new RalnevanSocialRequest("bankdebit.update", body, new SocialListener<JSONObject>(){
			@Override
			public void onGetResult(JSONObject response) {
				onComplete.onSuccess(Transaction.createFromJson(response));
			}
			@Override
			public void onGetError(JSONObject error) {
				onComplete.onError(Error.createFromJson(error));
			}
		}, new SocialErrorListener() {
			@Override
			public void onGetError(JSONObject error) {
				onComplete.onError(Error.createFromJson(error));
			}
		});
		VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
	}

	/**
	 * Static holder for the arguments of the last accepted createTransaction call.
	 * reCreateTransaction reads it back. The values are shared by every caller in the process.
	 */
	private static class BankDebitInternal {
		private static ArrayList<BillingItem> items;
		private static String comment;
		private static OnProcessTransactionWithDialogComplete onComplete;
	}
	
	/**
	 * BillingItem Object sent to Server.
	 */
	public static class BillingItem{
		
		private final static String KEY_QUANTITY = "quantity";
		private final static String KEY_ITEM = "item";

		private ItemData mItem;
		private int mQuantity = 0;
		
		public ItemData getItem() {
			return mItem;
		}

		public void setItem(ItemData item) {
			this.mItem = item;
		}

		public int getQuantity() {
			return mQuantity;
		}

		public void setQuantity(int quantity) {
			this.mQuantity = quantity;
		}
		
		public static BillingItem createFromJson(JSONObject json) {
			BillingItem item = new BillingItem();
			item.setFromJson(json);
			return item;
		}
		
		/**
		 * A missing quantity reads as 0, and a missing item object is passed on to
		 * ItemData.createFromJson as null.
		 */
		public void setFromJson(JSONObject json){
			this.setItem(ItemData.createFromJson(json.optJSONObject(KEY_ITEM)));
			this.setQuantity(json.optInt(KEY_QUANTITY));
		}
		
		public JSONObject toJsonObject() {
			JSONObject jo = new JSONObject();
			try {
				jo.put(KEY_ITEM, this.getItem().toJsonObject());
				jo.put(KEY_QUANTITY, this.getQuantity());
			} catch (JSONException e) {
				MLog.e(TAG, e.toString());
			}
			return jo;
		}
		
	}


    /**
     * Transaction Object sent to Server.
     */
    public static class Transaction {
		private final static String KEY_ID = "id";
        private final static String KEY_ITEMS = "items";
        private final static String KEY_COMMENT = "comment";
        private final static String KEY_STATE = "state";
        private final static String KEY_PUBLISHED = "published";
        private final static String KEY_UPDATED = "updated";
        
        String mId;
        ArrayList<BillingItem> mItems;
        String mComment;
        String mState;
        String mPublished;
        String mUpdated;
        
        /**
         * The string fields start empty rather than null, so toJson leaves them out unless they
         * are set. mItems stays null, and toJson then writes no items key.
         */
        public Transaction() {
        	mId = "";
        	mComment = "";
        	mState = "";
        	mPublished = "";
        	mUpdated = "";
        }
                     
        public String getId() {
			return mId;
		}
		public void setId(String id) {
			this.mId = id;
		}
		public ArrayList<BillingItem> getItems() {
			return mItems;
		}
		public void setItems(ArrayList<BillingItem> items) {
			this.mItems = items;
		}
		public String getComment() {
			return mComment;
		}
		public void setComment(String comment) {
			this.mComment = comment;
		}
		public String getState() {
			return mState;
		}
		public void setState(String state) {
			this.mState = state;
		}

		public String getPublished() {
			return mPublished;
		}
		public void setPublished(String published) {
			this.mPublished = published;
		}

		/**
		 * getUpdate and setUpdate are aliases of getUpdated and setUpdated, and all four use the
		 * same field.
		 */
		public String getUpdate() {
			return mUpdated;
		}
		public void setUpdate(String updated) {
			this.mUpdated = updated;
		}

		public String getUpdated() {
			return mUpdated;
		}
		public void setUpdated(String updated) {
			this.mUpdated = updated;
		}
		public static Transaction createFromJson(JSONObject json) {
			Transaction transaction = new Transaction();
			transaction.setFromJson(json);
			return transaction;
		}
		
		/**
		 * Missing string keys read as empty strings through optString, which matches the
		 * constructor defaults.
		 */
		public void setFromJson(JSONObject json){
			this.setId(json.optString(KEY_ID));
			this.setComment(json.optString(KEY_COMMENT));
			this.setState(json.optString(KEY_STATE));
			this.setPublished(json.optString(KEY_PUBLISHED));
			this.setUpdated(json.optString(KEY_UPDATED));
			ArrayList<BillingItem> items = new ArrayList<BillingItem>();
			JSONArray ja = json.optJSONArray(KEY_ITEMS);
			for (int i = 0; ja != null && i < ja.length(); i++) {
				items.add(BillingItem.createFromJson(ja.optJSONObject(i)));
			}
			this.setItems(items);
		}
		
		public JSONObject toJson(){
			JSONObject jo = new JSONObject();
			try {
				// Null or empty fields are not written. A Transaction with only its state set
				// serializes as {"state": "canceled"}, so an update request changes the state
				// alone.
				if (mId != null && mId.length() > 0) {
					jo.put(KEY_ID, this.mId);
				}
				if (mComment != null && mComment.length() > 0) {
					jo.put(KEY_COMMENT, this.mComment);
				}
				if (mState != null && mState.length() > 0) {
					jo.put(KEY_STATE, this.mState);
				}
				if (mPublished != null && mPublished.length() > 0) {
					jo.put(KEY_PUBLISHED, this.mPublished);
				}
				if (mUpdated != null && mUpdated.length() > 0) {
					jo.put(KEY_UPDATED, this.mUpdated);
				}
				if (mItems != null) {
					JSONArray ja = new JSONArray();
					for (BillingItem item: mItems) {
						ja.put(item.toJsonObject());
					}
					jo.put(KEY_ITEMS, ja);
				}
			} catch (JSONException e) {
				MLog.e(TAG, e.toString());
			}
			return jo;
		}
		
    }

    /**
     * Shows an informational dialog only. Its close button has no effect on the flow, and onError
     * has already been delivered by then.
     */
    static void showBalanceStateWarning() {
    	String title = "购买限制";
    	String message = "因为购买限制所以无法购入";
    	String positive = "关闭";
    	try {
			ConfirmDialogController.getInstance().showConfirmOkDialog(title, message, positive, new ConfirmDialogController.ConfirmOnClickListener() {
								@Override
								public void onClick() {
									
								}
							});
		} catch (SDKException e) {
			MLog.e(TAG, e.toString());
		}
    }

    /**
     * The margin is handed to OnDialogCompleteWithMargin when the user picks the first button and
     * the bank UI opens. Closing the dialog does nothing more.
     */
    static void showNotEnoughBalanceWarning(int margin) {
    	String title = "购买";
    	String message = "M币不足无法购买";
    	String[] buttons = new String[2];
    	buttons[0] = "去购买页面";
    	buttons[1] = "关闭";
    	try {
			ConfirmDialogController.getInstance().showConfirmDialog(title, message, buttons, new ConfirmDialogController.ConfirmDialogListener() {
				@Override
				public void onConfirm(boolean ok) {
					if (ok) {
						// open the bank UI so the user can buy more coins
						Service.showBankUi(new OnDialogCompleteWithMargin(margin){
							@Override
							public void onDialogDismiss() {
							}
						});
					}
				}
			});
		} catch (SDKException e) {
			MLog.e(TAG, e.toString());
		}
    }
    
    /**
     * The first button leads to executeCreateTransaction, and any other answer calls onCancel. If
     * the dialog throws SDKException, that is only logged and onComplete gets no callback.
     */
    static void showConfirmBuyDialogForCreateTransaction(BillingItem item, String message,
			int priceItemsTotal, int balance,
			final OnProcessTransactionWithDialogComplete onComplete){
    	
    	String title = "购买确认";
    	
    	String itemName = item.getItem().getName();
    	int quantity = item.getQuantity();
    	StringBuffer sb = new StringBuffer();
    	sb.append("商品名：").append(itemName).append("\n");
    	sb.append("数量：").append(quantity).append("个\n");
    	// COIN_CURRENCY_NAME follows each amount, both for the total and for the current balance.
    	sb.append("总价格：").append(priceItemsTotal).append(COIN_CURRENCY_NAME).append("\n");
    	sb.append("现有：").append(balance).append(COIN_CURRENCY_NAME).append("\n\n");
    	sb.append("您想以").append(priceItemsTotal).append(COIN_CURRENCY_NAME).append("购买").append(quantity).append("个[")
    		.append(itemName).append("]吗？");
    	
    	String[] buttons = new String[2];
    	buttons[0] = "购买";
    	buttons[1] = "取消";
    	
    	try {
			ConfirmDialogController.getInstance().showConfirmDialog(title, sb.toString(), buttons, new ConfirmDialogController.ConfirmDialogListener() {
				@Override
				public void onConfirm(boolean ok) {
					if (ok) {
						executeCreateTransaction(item, message, onComplete);
					} else {
						// cancel the transaction
						onComplete.onCancel();
					}
				}
			});
		} catch (SDKException e) {
			MLog.e(TAG, e.toString());
		}
    }

    /**
     * The dialog text matches the one for a new transaction. Confirming authorizes transactionId
     * instead of creating a transaction.
     */
    static void showConfirmBuyDialogForContinueTransaction(final String transactionId, BillingItem item,
    		int priceItemsTotal, int balance,
    		final OnProcessTransactionWithDialogComplete onComplete) {
    	
    	String title = "购买确认";
    	
    	String itemName = item.getItem().getName();
    	int quantity = item.getQuantity();
    	StringBuffer sb = new StringBuffer();
    	sb.append("商品名：").append(itemName).append("\n");
    	sb.append("数量：").append(quantity).append("个\n");
    	sb.append("总价格：").append(priceItemsTotal).append(COIN_CURRENCY_NAME).append("\n");
    	sb.append("现有：").append(balance).append(COIN_CURRENCY_NAME).append("\n\n");
    	sb.append("您想以").append(priceItemsTotal).append(COIN_CURRENCY_NAME).append("购买")
    		.append(quantity).append("个[").append(itemName).append("]吗？");
    	
    	String[] buttons = new String[2];
    	buttons[0] = "购买";
    	buttons[1] = "取消";
    	
    	try {
			ConfirmDialogController.getInstance().showConfirmDialog(title, sb.toString(), buttons, new ConfirmDialogController.ConfirmDialogListener() {
				@Override
				public void onConfirm(boolean ok) {
					if (ok) {
						executeContinueTransaction(transactionId, onComplete);
					} else {
						// cancel the transaction
						onComplete.onCancel();
					}
				}
			});
		} catch (SDKException e) {
			MLog.e(TAG, e.toString());
		}
    }

    /**
     * Runs only after the user confirms the dialog. It creates the transaction directly in state
     * "authorized".
     */
    private static void executeCreateTransaction(final BillingItem item, final String comment,
    		final OnProcessTransactionWithDialogComplete onComplete) {
		Transaction t = new Transaction();
		t.setComment(comment);
		t.setState("authorized");
		
		// A fresh BillingItem is built whose ItemData carries only the item id, together with the
		// quantity. The name and price fetched earlier are not copied into it. The comment is left
		// out of the JSON when it is empty.
		ArrayList<BillingItem> items = new ArrayList<BillingItem>();
		BillingItem it = new BillingItem();
		it.setQuantity(item.getQuantity());
		ItemData itemData = new ItemData();
		itemData.setId(item.getItem().getId());
		it.setItem(itemData);
		items.add(it);
		t.setItems(items);

		JSONObject body = new JSONObject();
		JSONObject params = new JSONObject();
		try {
			params.put("transaction", t.toJson());
			body.put("params", params);
		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}
		
		RalnevanSocialRequest createRequest = new RalnevanSocialRequest("bankdebit.create", body, new SocialListener<JSONObject>(){
			public void onGetResult(JSONObject response) {
				// the response holds the new transaction ID; fetch the full transaction
				getTransaction(response.optString("result"), new OnProcessTransactionComplete() {
					
					public void onSuccess(Transaction processTransactionResponse) {
						onComplete.onSuccess(processTransactionResponse);
					}
					
					public void onError(Error error) {
						// transaction error, stop the flow with error.
						onComplete.onError(error);
					}
				});
			}
			public void onGetError(JSONObject error) {
				// transaction create failed, stop the flow with error.
				onComplete.onError(Error.createFromJson(error));
			}
		}, new SocialErrorListener(){
			public void onGetError(JSONObject error) {
				// transaction create failed, stop the flow with error.
				onComplete.onError(Error.createFromJson(error));
			}
		});
		VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(createRequest);
	}
    
	/**
	 * Runs only after the user confirms. It moves the existing transaction to "authorized" and
	 * passes the returned transaction to onSuccess.
	 */
	private static void executeContinueTransaction(final String transactionId,
			final OnProcessTransactionWithDialogComplete onComplete) {

		Transaction t = new Transaction();
		t.setState("authorized");
		
		JSONObject body = new JSONObject();
		JSONObject params = new JSONObject();
		try {
			params.put("transactionId", transactionId);
			params.put("transaction", t.toJson());
			body.put("params", params);
		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}
		
		RalnevanSocialRequest request = new RalnevanSocialRequest("bankdebit.update", body, new SocialListener<JSONObject>(){
			@Override
			public void onGetResult(JSONObject response) {
				onComplete.onSuccess(Transaction.createFromJson(response));
			}
			@Override
			public void onGetError(JSONObject error) {
				onComplete.onError(Error.createFromJson(error));
			}
		}, new SocialErrorListener() {
			@Override
			public void onGetError(JSONObject error) {
				onComplete.onError(Error.createFromJson(error));
			}
		});
		VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
	}
}
