/*
 * Implements the billing controller on top of an IabHelper client for Google Play in-app billing.
 * init builds the helper and starts setup, and the setup callback records support flags and queues
 * a full inventory query. Work goes through a queue of task entries: addAsyncTask enqueues a task
 * and polls the head, and each async callback calls finishCurrentTask to poll the next. Owned
 * purchases from the inventory query wait until a product-info query returns their sku; then
 * observers are told and the purchases move to the consume queue. Auto-confirmed purchases are
 * consumed right after the purchase flow, while others wait for confirmNotifications. Prices come
 * from a SkuDetails cache keyed by sku hash code and fall back to "1.0".
 */
package com.renrolin.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.renrolin.billing.utils.IabHelper;
import com.renrolin.billing.utils.IabResult;
import com.renrolin.billing.utils.Inventory;
import com.renrolin.billing.utils.Logger;
import com.renrolin.billing.utils.Purchase;
import com.renrolin.billing.utils.Security;
import com.renrolin.billing.utils.SkuDetails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

public class GoogleBillingController extends AbstractBillingController implements IabHelper.OnIabSetupFinishedListener {
	public static final String LOG_TAG = "GoogleBillingController";

	/**
	 * When true, signature checks are skipped in the purchase callback and in isSignatureValid,
	 * and init turns on helper debug logging.
	 */
	private boolean debug = false;
	/**
	 * Stays UNKNOWN if setup fails, because onIabSetupFinished returns before assigning either
	 * status.
	 */
	private IBillingController.BillingStatus billingStatus = IBillingController.BillingStatus.UNKNOWN;
	private IBillingController.BillingStatus subscriptionStatus = IBillingController.BillingStatus.UNKNOWN;

	/**
	 * Used for runOnUiThread and as the activity that launches the purchase flow.
	 */
	private Activity context;
	/**
	 * Null until init runs, and set back to null by onDestroy once dispose succeeds.
	 */
	private IabHelper mHelper;
	
	/**
	 * Keyed by order id; holds transactions of purchases not flagged for auto-confirm until
	 * confirmNotifications names their order id.
	 */
	private volatile ConcurrentHashMap<String, Set<Transaction> > manualConfirmations = new ConcurrentHashMap<String, Set<Transaction> >();
	/**
	 * Skus whose purchases are consumed right after a successful purchase flow instead of waiting
	 * for manual confirmation.
	 */
	private volatile Set<String> automaticConfirmations = new HashSet<String>();

	/**
	 * Owned, verified purchases from the latest full inventory query; cleared at the start of each
	 * such query.
	 */
	private volatile Set<Purchase> waitingPurchases = new HashSet<Purchase>();
	/**
	 * Purchases pending consumption; an entry leaves only when a consume result for its sku
	 * succeeds, so failed ones are retried by the next consume task.
	 */
	private volatile ConcurrentLinkedQueue<PurchaseInfoEntry> waitingConsumePurchases = new ConcurrentLinkedQueue<PurchaseInfoEntry>();
	
	/**
	 * Product ids of the info query in flight; while it is non-empty, runProductInfoRequest starts
	 * no new query.
	 */
	private List<String> requestProductsInfo = new ArrayList<String>();
	/**
	 * Pending tasks, removed one at a time from the head by runAsyncTasks.
	 */
	private volatile ConcurrentLinkedQueue<AsyncTaskEntry> taskQueue = new ConcurrentLinkedQueue<AsyncTaskEntry>();
	/**
	 * Keyed by sku.hashCode(), so two skus with equal hash codes share one slot.
	 */
	private volatile SparseArray<SkuDetails> skuDetails = new SparseArray<SkuDetails>();
	/**
	 * Product-info requests not yet answered; an EQuery task sends all of them in one batch.
	 */
	private volatile ConcurrentLinkedQueue<ProductsInfoEntry> queueProductRequests = new ConcurrentLinkedQueue<ProductsInfoEntry>();
	// request code for the purchase flow
	private static final int RC_REQUEST = 10001;

	public GoogleBillingController(Activity activity) {
		super(activity);

		context = activity;
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onStart() {

	}

	/**
	 * If dispose throws, the exception is printed and mHelper keeps its reference because the null
	 * assignment is skipped.
	 */
	@Override
	public void onDestroy() {
		try {
			if (mHelper != null) mHelper.dispose();
			mHelper = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs configuration set beforehand; the setup result arrives asynchronously in
	 * onIabSetupFinished on this object.
	 */
	@Override
	public void init() {
		if (configuration == null) {
			throw new RuntimeException("Please create configuration with your app's public key. See IConfiguration.");
		}
		mHelper = new IabHelper(context, configuration.getPublicKey());
		try {
			// Any Throwable from setup is printed and swallowed, so init still goes on to enable
			// debug logging.
			mHelper.startSetup(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		catch(Error e) {
			e.printStackTrace();
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		mHelper.enableDebugLogging(debug);
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result == null || !result.isSuccess()) {
			Logger.e(LOG_TAG, "Problem setting up in-app billing: " + result);
			return;
		}
		// Only reached on success, so billing is marked SUPPORTED here.
		billingStatus = result.isSuccess() ? IBillingController.BillingStatus.SUPPORTED : IBillingController.BillingStatus.UNSUPPORTED;
		subscriptionStatus = mHelper.subscriptionsSupported() ? IBillingController.BillingStatus.SUPPORTED : IBillingController.BillingStatus.UNSUPPORTED;
		
		// Queues a full inventory query so owned purchases are collected right after setup.
		addAsyncTask(ESyncTaskType.EPurchasesAll, "", null);
	}

	@Override
	public IBillingController.BillingStatus checkBillingSupported() {
		return billingStatus;
	}

	@Override
	public IBillingController.BillingStatus checkSubscriptionSupported() {
		return subscriptionStatus;
	}

	/**
	 * Returns true when a helper exists and did not handle the result; returns false when the
	 * helper handled it or no helper exists.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			return true;
		}
		Logger.d(LOG_TAG, "onActivityResult handled by IABUtil.");
		return false;
	}

	/**
	 * Runs outside the task queue, so its callback never calls finishCurrentTask; each requested
	 * product that is purchased and has a valid signature is reported through
	 * onTransactionsRestored.
	 */
	@Override
	public void restoreTransactions(final List<String> products) {
		try {
			mHelper.queryInventoryAsync(true, products, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					try {
						if (inv == null) {
							Logger.e(LOG_TAG, "Failed to query inventory");
						} else {
							for (String productId: products) {
								Purchase p = null;
								try {
									p = inv.getPurchase(productId);
								} catch (Exception e) {
									e.printStackTrace();
									
									continue;
								}
								// Compares against the ordinal of PURCHASED, so that enum's order
								// must match the numeric state the purchase reports.
								if (p != null && p.getPurchaseState() == Transaction.PurchaseState.PURCHASED.ordinal() && isSignatureValid(p)) {
									String price = "1.0";
									SkuDetails skuDetailsProduct = skuDetails.get(productId.hashCode(), null);
									if (skuDetailsProduct != null) price = skuDetailsProduct.getPrice();
									
									Transaction transaction = new Transaction(
											p.getItemType(),
											p.getOrderId(), 
											p.getPackageName(), 
											productId, 
											p.getPurchaseTime(), 
											p.getPurchaseState(), 
											p.getDeveloperPayload(), 
											p.getToken(),
											p.getSignature(),
											p.getOriginalJson(),
											price);
									for (IBillingObserver observer: observers) {					
										observer.onTransactionsRestored(transaction);
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless setup succeeded. On the UI thread it queues the query, and the extra
	 * runAsyncTasks call can poll a second task if one is queued.
	 */
	@Override
	public void restoreAllTransactions() {
		if (billingStatus == IBillingController.BillingStatus.SUPPORTED) {
			context.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					addAsyncTask(ESyncTaskType.EPurchasesAll, "", null);
					runAsyncTasks();
				}
			});			
		}
	}

	/**
	 * Each id waits in queueProductRequests; one EQuery task sends every pending id in a single
	 * query.
	 */
	@Override
	public void requestProductInformation(String productId) {
		ProductsInfoEntry entry = new ProductsInfoEntry();
		entry.productId = productId;
		entry.isCompleted = false;
		
		queueProductRequests.add(entry);
		addAsyncTask(ESyncTaskType.EQuery, "", null);
	}

	/**
	 * Runs on the UI thread and does nothing without an activity. The sku is added to the
	 * auto-confirm set before launch, so the purchase callback already sees it.
	 */
	@Override
	public void requestPurchase(String productId, boolean autoConfirm, String developerPayload) {
		if (context != null) {
			final String itemId = productId;
			final String payload = developerPayload;
			
			final boolean confirm = autoConfirm;
			context.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					if(confirm) automaticConfirmations.add(itemId);
					try {
						mHelper.launchPurchaseFlow(context, itemId, RC_REQUEST, mPurchaseFinishedListener, payload);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});			
		}
	}

	/**
	 * Queues a consume task before the purchase task so pending consumptions run first; the
	 * purchase task then calls the three-argument form with autoConfirm true and an empty payload.
	 */
	@Override
	public void requestPurchase(String itemId) {
		addAsyncTask(ESyncTaskType.EConsume, itemId, null);
		addAsyncTask(ESyncTaskType.EPurchase, itemId, null);
	}

	/**
	 * Unlike the three-argument requestPurchase, this launches the flow on the caller's thread and
	 * does not check the activity.
	 */
	@Override
	public void requestSubscription(String productId, boolean autoConfirm, String developerPayload) {
		if (autoConfirm) {
			automaticConfirmations.add(productId);
		}
		try {
			mHelper.launchPurchaseFlow(context, productId, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void requestSubscription(String productId) {
		requestSubscription(productId, false, null);
	}

	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Each failure path calls finishCurrentTask before returning so the task queue keeps
		// moving.
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result == null || result.isFailure()) {
				Logger.w(LOG_TAG, "Error purchasing: " + result);
				finishCurrentTask();
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				Logger.w(LOG_TAG, "Error purchasing. Authenticity verification failed.");
				finishCurrentTask();
				return;
			}
			
			if (!debug) {
				try {
					boolean isGood = Security.verifyPurchase(configuration.getPublicKey(), purchase.getOriginalJson(), purchase.getSignature());
					if (isGood) {
						Logger.d(LOG_TAG, "Success. Signature is match data.");
					} else {
						Logger.w(LOG_TAG, "Signature does not match data.");
						finishCurrentTask();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logger.e(LOG_TAG, "Exception. Signature does not match data.");
					
					finishCurrentTask();
					return;
				}
			}
			
			List<Transaction> notificationTransaction = new ArrayList<Transaction>();

			String price = "1.0";
			SkuDetails skuDetailsProduct = skuDetails.get(purchase.getSku().hashCode(), null);
			if (skuDetailsProduct != null) price = skuDetailsProduct.getPrice();
			
			Transaction transaction = new Transaction(
					purchase.getItemType(),
					purchase.getOrderId(), 
					purchase.getPackageName(), 
					purchase.getSku(), 
					purchase.getPurchaseTime(), 
					purchase.getPurchaseState(), 
					purchase.getDeveloperPayload(), 
					purchase.getToken(),
					purchase.getSignature(),
					purchase.getOriginalJson(),
					price);

			// An auto-confirm sku with an order id is consumed at once; otherwise a PURCHASED
			// purchase is stored under its order id for manual confirmation.
			if (purchase.getOrderId() != null && automaticConfirmations.contains(purchase.getSku())) {
				notificationTransaction.add(transaction);
			} else if (purchase.getPurchaseState() == Transaction.PurchaseState.PURCHASED.ordinal()) {
				addManualConfirmation(purchase.getOrderId(), transaction);
			}

			Logger.d(LOG_TAG, "Send event.");
			// Observers hear of every verified purchase, whichever confirmation branch was taken.
			for (IBillingObserver observer: observers) {					
				observer.onPurchaseStateChanged(transaction);
			}
			Logger.d(LOG_TAG, "Purchase successful.");
			// The next task is polled before any consume is queued below, so that consume task
			// joins the queue behind the existing tasks.
			finishCurrentTask();
			
			Logger.d(LOG_TAG, "Starting confirmation");
			if (!notificationTransaction.isEmpty()) {
				Transaction[] trToConfirm = notificationTransaction.toArray(new Transaction[notificationTransaction.size()]);
				confirmNotifications(context, trToConfirm);
			}
		}
	};

	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Handles the full inventory query started by an EPurchasesAll task.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Logger.d(LOG_TAG, "Query inventory finished.");
			try {
				// An exception while checking the result is printed and processing continues with
				// the inventory check.
				if (result == null || result.isFailure()) {
					Logger.e(LOG_TAG, "Failed to query inventory: " + result);
					finishCurrentTask();					
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (inventory == null) {
				Logger.e(LOG_TAG, "Failed to query inventory is null");
				finishCurrentTask();
				return;
			}
			
			// Reset on each query so that only purchases from this inventory wait for product
			// info.
			if (waitingPurchases != null) {
				waitingPurchases.clear();
			} else {
				waitingPurchases = new HashSet<Purchase>();
			}
			ArrayList<Purchase> toConsume = new ArrayList<Purchase>();
			try {
				Logger.e(LOG_TAG, "Check Owned Skus");
				// Only the "inapp" type is checked, so subscriptions never enter the consume path
				// here.
				List<String> ownedSkus = inventory.getAllOwnedSkus("inapp");
				if (ownedSkus != null && ownedSkus.size() > 0) {
					for (String productId: ownedSkus) {
						Purchase purchase = inventory.getPurchase(productId);
						if (purchase != null && purchase.getPurchaseState() == Transaction.PurchaseState.PURCHASED.ordinal()) {
							// Only PURCHASED purchases that pass the payload and signature checks
							// are collected.
							if (verifyDeveloperPayload(purchase) && isSignatureValid(purchase)) {
								toConsume.add(purchase);
								
								Logger.e(LOG_TAG, "Owned Skus. Add to consume purchase sku: "+purchase.getSku());
							}
						}
					}
					
					// queue the owned purchases; they are consumed once their product info arrives
					try {
						if (toConsume.size() > 0) {
							for (Purchase p: toConsume) {
								try {
									waitingPurchases.add(p);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else
					Logger.e(LOG_TAG, "Owned Skus is empty");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Every path that does not return early reaches this, even after an exception.
			finishCurrentTask();
		}
	};


	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		// A null purchase fails; no other input fails.
		if (p == null) return false;

		String payload = p.getDeveloperPayload();
		
		// the payload is not checked; any non-null purchase is accepted
        return true;
	}

	/** Checks the purchase data against its signature and the app's public key. */
	private boolean isSignatureValid(Purchase purchase) {
		// Debug mode accepts every purchase without a check.
		if (debug) return true;
		try {
			return Security.verifyPurchase(configuration.getPublicKey(), purchase.getOriginalJson(), purchase.getSignature());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(LOG_TAG, "Exception. Signature does not match data.");
			return false;
		}
	}
	
	/**
	 * Drops the task when isFindTaskInQueue reports a limit. Example: with two EQuery entries
	 * queued the count reaches 2, so a third is added; with three queued it is dropped. Each call
	 * that adds a task also polls the queue head, even while another task is running.
	 */
	private void addAsyncTask(ESyncTaskType t, String productId, Purchase purchase) {
		if(taskQueue == null) taskQueue = new ConcurrentLinkedQueue<GoogleBillingController.AsyncTaskEntry>();
		
		if (!isFindTaskInQueue(t)) {
			AsyncTaskEntry atEntry = new AsyncTaskEntry();
			atEntry.type = t;
			atEntry.productId = productId;
			atEntry.purchase = purchase;
			
			taskQueue.add(atEntry);
			runAsyncTasks();
		}
	}
	
	// Only query and consume tasks are limited: a third queued one of the same type counts as found.
	private boolean isFindTaskInQueue(ESyncTaskType taskType) {
		boolean findAsyncTask = false;
		
		if(taskQueue != null) {
			int count = 0;
			Iterator<AsyncTaskEntry> iter_queue = taskQueue.iterator();
			while(iter_queue.hasNext()) {
				AsyncTaskEntry q_entry = iter_queue.next();
				
				if(q_entry.type == taskType) {
					if(taskType == ESyncTaskType.EQuery || taskType == ESyncTaskType.EConsume) {
						count++;
						
						if(count == 3) {
							findAsyncTask = true;
							break;
						}						
					}
				}					
			}
		}
		
		return findAsyncTask;
	}
	
	/**
	 * Polls the next task only when one is queued; with an empty queue nothing runs until the next
	 * addAsyncTask.
	 */
	private void finishCurrentTask() {		
		if(taskQueue != null && !taskQueue.isEmpty()) {
			runAsyncTasks();
		}
	}
	
	/**
	 * Removes the head and dispatches it by type. An EPurchasesAll task taken while mHelper is
	 * null is dropped without starting the next task.
	 */
	private void runAsyncTasks() {
		try {
			if(taskQueue != null && !taskQueue.isEmpty()) {
				AsyncTaskEntry atEntry = taskQueue.poll();
				if(atEntry != null) {
					if((atEntry.type == ESyncTaskType.EPurchase)) {
						requestPurchase(atEntry.productId, true, "");
					}
					else if(atEntry.type == ESyncTaskType.EConsume) {
						runConsumePurchases();
					}
					else if(atEntry.type == ESyncTaskType.EQuery) {
						runProductInfoRequest();
					}
					else if(atEntry.type == ESyncTaskType.EPurchasesAll) {
						try {
							if(mHelper != null) mHelper.queryInventoryAsync(true, mGotInventoryListener);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
		
	/**
	 * Sends every waiting purchase in one consume call. Example: waiting skus A and B with results
	 * success and failure remove only A, so B is retried later. The results list must line up with
	 * the purchases list.
	 */
	private synchronized void runConsumePurchases() {
		if(waitingConsumePurchases != null && !waitingConsumePurchases.isEmpty()) {
			ArrayList<Purchase> toConsume = new ArrayList<Purchase>();
			for (PurchaseInfoEntry entry: waitingConsumePurchases) {
				toConsume.add(entry.purchase);
			}
			try {
				mHelper.consumeAsync(toConsume, new IabHelper.OnConsumeMultiFinishedListener() {
					@Override
					public void onConsumeMultiFinished(List<Purchase> purchases,
							List<IabResult> results) {
						if (purchases != null && purchases.size() > 0) {
							Iterator<Purchase> purchaseIter = purchases.iterator();
							Iterator<IabResult> resultIter = results.iterator();

							while (purchaseIter.hasNext()) {
								Purchase p = purchaseIter.next();

								IabResult r = resultIter.next();
								if (r.isFailure() == false) {
									for (Iterator<PurchaseInfoEntry> iter = waitingConsumePurchases.iterator(); iter.hasNext();) {
										PurchaseInfoEntry e = iter.next();
										if (p.getSku().equals(e.purchase.getSku())) {
											iter.remove();
											break;
										}
									}
								}
							}
						}
						
						finishCurrentTask();
					}
				});
			}
			catch(Exception e) {
				e.printStackTrace();
				finishCurrentTask();
			}
		}
		else
			finishCurrentTask();
	}
	
	/**
	 * The purchase goes into the waiting queue; the EConsume task then consumes every waiting
	 * entry, not only this one.
	 */
	private void consumePurchases(Purchase purchase) {
		PurchaseInfoEntry piEntry = new PurchaseInfoEntry();
		piEntry.purchase = purchase;
		piEntry.isConsumed = false;
		waitingConsumePurchases.add(piEntry);
		addAsyncTask(ESyncTaskType.EConsume, "", purchase);
	}
	
	/**
	 * Copies all queued ids into requestProductsInfo and queries their details. If a query is
	 * already running, it returns without polling the next task.
	 */
	private void runProductInfoRequest() {
		if(queueProductRequests != null && !queueProductRequests.isEmpty()) {
			if(requestProductsInfo != null && requestProductsInfo.size() == 0) {
				for (ProductsInfoEntry piEntry: queueProductRequests) {
					requestProductsInfo.add(piEntry.productId);
				}
				try {
					mHelper.queryInventoryAsync(true, requestProductsInfo, new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(
								IabResult result, Inventory inventory) {
							try {
								if(inventory != null) {
									// For each queried id, caches its details, notifies observers,
									// then handles any waiting purchase of that sku.
									for (String itemId: requestProductsInfo) {
										SkuDetails details = inventory.getSkuDetails(itemId);
										if (details != null) {
											cacheSkuDetails(details);
											
											for (IBillingObserver observer: observers) {
												observer.onProductInformation(
														details.getType(), 
														details.getSku(), 
														details.getPrice(), 
														details.getTitle(), 
														details.getDescription());
											}

											// consume a waiting purchase of this product, if there is one
											if(waitingPurchases != null && waitingPurchases.size() > 0) {
												try {
													for (Iterator<Purchase> iterPurchase = waitingPurchases.iterator(); iterPurchase.hasNext();) {
														final Purchase p = iterPurchase.next();
														try {
															// The break below limits this to one waiting
															// purchase per sku per query.
															if (p.getSku().equals(itemId) && mHelper != null) {
																String price = "1.0";
																SkuDetails skuDetailsProduct = skuDetails.get(itemId.hashCode(), null);
																if (skuDetailsProduct != null) price = skuDetailsProduct.getPrice();

																Transaction transaction = new Transaction(
																		p.getItemType(),
																		p.getOrderId(), 
																		p.getPackageName(), 
																		p.getSku(), 
																		p.getPurchaseTime(), 
																		p.getPurchaseState(), 
																		p.getDeveloperPayload(), 
																		p.getToken(),
																		p.getSignature(),
																		p.getOriginalJson(),
																		price);

																Logger.d(LOG_TAG, "Send event.");
																for (IBillingObserver observer: observers) {					
																	observer.onPurchaseStateChanged(transaction);
																}
																// This queues an EConsume task, which can start
																// before this callback ends.
																consumePurchases(p);

																iterPurchase.remove();
																break;
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}

										// mark the request for this product as completed
										for (Iterator<ProductsInfoEntry> iter = queueProductRequests.iterator(); iter.hasNext();) {
											ProductsInfoEntry entry = iter.next();
											
											if(entry.productId.equals(itemId)) {
												entry.isCompleted = true;
												break;
											}
										}
									}									
									
									// Emptying the list lets the next EQuery task start a new
									// query.
									requestProductsInfo.clear();
								} else {
									Logger.e(LOG_TAG, "Failed to query inventory");
									finishCurrentTask();
									return;
								}
							} catch (Exception e) {
								// Cleared on exception too, or later info requests would never
								// start.
								requestProductsInfo.clear();
								
								e.printStackTrace();
							}
							
							// remove completed requests
							for (Iterator<ProductsInfoEntry> iter = queueProductRequests.iterator(); iter.hasNext();) {
								ProductsInfoEntry entry = iter.next();
								// Requests added after this query started are not marked, so they
								// wait for the next EQuery task.
								if(entry.isCompleted) {
									iter.remove();
								}
							}
							
							finishCurrentTask();
						}
					});
				}
				catch(Exception e) {
					e.printStackTrace();
					finishCurrentTask();
				}
			}
		}
		else
			finishCurrentTask();
	}
	
	/**
	 * Keeps the first details stored for a hash, so later price changes are not cached.
	 */
	private void cacheSkuDetails(SkuDetails details) {
		SkuDetails entry = skuDetails.get(details.getSku().hashCode(), null);
		if (entry == null) {
			skuDetails.append(details.getSku().hashCode(), details);
		}
	}



	/**
	 * Rebuilds each Purchase from the signed JSON and signature and queues it for consumption; a
	 * transaction whose JSON fails to parse is skipped.
	 */
	private void confirmNotifications(Context context, Transaction[] transactions) {
		for (Transaction transaction: transactions) {
			try {
				Purchase purchase = new Purchase(transaction.mItemType, transaction.mSignedData, transaction.mSignature);
				consumePurchases(purchase);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}



	/**
	 * Transactions with the same order id collect in one set, with duplicates judged by
	 * Transaction equality.
	 */
	private final synchronized void addManualConfirmation(String orderId, Transaction transaction) {
		Set<Transaction> entry = manualConfirmations.get(orderId);
		if (entry == null) entry = new HashSet<Transaction>();
		entry.add(transaction);
		manualConfirmations.put(orderId, entry);
	}



	/**
	 * The given strings are matched against transaction order ids.
	 */
	@Override
	public void confirmNotifications(List<String> itemIds) {
		confirmAllNotifications(context, itemIds);
	}

	/**
	 * For each stored order id, if any of its transactions has an order id in itemIds, the whole
	 * set is consumed and the key removed. Example: itemIds ["X"] consumes and removes key "X" and
	 * leaves "Y". Removing during keySet iteration is allowed because ConcurrentHashMap iterators
	 * are weakly consistent.
	 */
	private synchronized void confirmAllNotifications(Context context, List<String> itemIds) {
		if (manualConfirmations == null || manualConfirmations.isEmpty()) return;

		Iterator<String> iter = manualConfirmations.keySet().iterator();
		if (iter != null) {
			while (iter.hasNext()) {
				String orderId = iter.next();
				Set<Transaction> entry = manualConfirmations.get(orderId);
				List<Transaction> correct = new ArrayList<Transaction>();
				for (String s: itemIds) {
					for (Transaction t: entry) {
						if (t.mOrderId.equals(s)) {
							correct.add(t);
							break;
						}
					}
				}
				if (entry != null) {
					if (correct.size() > 0) {
						confirmNotifications(context, entry.toArray(new Transaction[0]));
						manualConfirmations.remove(orderId);
					}
				}
			}
		}
	}
	
	/**
	 * Pairs a purchase with a flag in the consume queue; removal happens by sku match in
	 * runConsumePurchases.
	 */
	private static class PurchaseInfoEntry {
		public Purchase purchase = null;
		public boolean isConsumed = false;
	}
	
	/**
	 * isCompleted is set when the id was part of a returned query, after which the entry is
	 * removed.
	 */
	private static class ProductsInfoEntry {
		public String productId = "";
		public boolean isCompleted = false;
	}
	
	/**
	 * productId is read only when the type is EPurchase.
	 */
	private static class AsyncTaskEntry {
		public ESyncTaskType type;
		public String productId = "";
		public Purchase purchase = null;
	}
	
	/**
	 * EPurchase launches a purchase flow, EConsume consumes all waiting purchases, EQuery runs the
	 * batched info query, and EPurchasesAll runs the full inventory query.
	 */
	private static enum ESyncTaskType {
		EPurchase,
		EConsume,
		EQuery,
		EPurchasesAll
	}
}
