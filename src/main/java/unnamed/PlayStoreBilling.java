package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects Play billing to script callbacks. Results go to eventSink as a call string built from a
 * callback name. purchasedProducts and subscribedProducts hold comma-separated product ids from
 * the latest purchase query.
 */
public class PlayStoreBilling implements PurchasesUpdatedListener{

	public Context context;
	public BillingClient billingClient;
	
	public IEvent eventSink;
	public String pendingCallback;
	
	/**
	 * Static and volatile, so every instance and thread sees the same lists. Each purchase
	 * response rebuilds both from empty.
	 */
	public static volatile String purchasedProducts = "";
	public static volatile String subscribedProducts = "";
	
	public PlayStoreBilling (Context context, IEvent eventSink)
	{
		if (DebugFlags.enabled) Log.d("Nxt", "Creating PlayStore object");
		this.context = context;
		
		this.eventSink = eventSink;
		
		// The fields are assigned first, but a null context still throws before any billing client
		// is created or bound.
		if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        
		// Create billing client and start connection
        BillingClientImpl impl = new BillingClientImpl(null, true, context, this);
        billingClient = impl;
        PlayStoreSetupListener listener = new PlayStoreSetupListener(this);
        BillingResponse result;
        // Only the final branch tries to bind. The other branches report their result straight to
        // the setup listener below.
        if (impl.isReady()) {
            BillingLog.info("BillingClient", "Service connection is valid. No need to re-initialize.");
            result = BillingResults.OK;
        } else if (impl.state == 1) {
            BillingLog.warn("BillingClient", "Client is already in the process of connecting to billing service.");
            result = BillingResults.ALREADY_CONNECTING;
        } else if (impl.state == 3) {
            BillingLog.warn("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
            result = BillingResults.SERVICE_DISCONNECTED;
        } else {
            // The state is marked as 1 before registering and binding. Every path that fails to
            // bind puts it back to 0 further down, so setup can be attempted again.
            impl.state = 1;
            BroadcastManager manager = impl.broadcastManager;
            PurchasesReceiver receiver = manager.receiver;
            Context managerContext = manager.context;
            IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            // The registered flag keeps the purchases receiver from being registered twice.
            if (!receiver.registered) {
                managerContext.registerReceiver(receiver.manager.receiver, filter);
                receiver.registered = true;
            }
            BillingLog.info("BillingClient", "Starting in-app billing setup.");
            impl.serviceConnection = new BillingServiceConnection(impl, listener);
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            List<ResolveInfo> services = impl.context.getPackageManager().queryIntentServices(intent, 0);
            if (services != null && !services.isEmpty()) {
                ServiceInfo serviceInfo = services.get(0).serviceInfo;
                if (serviceInfo != null) {
                    String packageName = serviceInfo.packageName;
                    String serviceName = serviceInfo.name;
                    String message;
                    // Binding happens only to a service resolved inside com.android.vending that
                    // has a name. Anything else falls through to BILLING_UNAVAILABLE.
                    if ("com.android.vending".equals(packageName) && serviceName != null) {
                        ComponentName component = new ComponentName(packageName, serviceName);
                        Intent bindIntent = new Intent(intent);
                        bindIntent.setComponent(component);
                        bindIntent.putExtra("playBillingLibraryVersion", impl.libraryVersion);
                        // On a successful bind this returns without calling
                        // onBillingSetupFinished. The setup listener was handed to the
                        // BillingServiceConnection instead.
                        if (impl.context.bindService(bindIntent, impl.serviceConnection, 1)) {
                            BillingLog.info("BillingClient", "Service was bonded successfully.");
                            return;
                        }
                        message = "Connection to Billing service is blocked.";
                    } else {
                        message = "The device doesn't have valid Play Store.";
                    }
                    BillingLog.warn("BillingClient", message);
                }
            }
            // Reached when no service resolved, the package did not match, or bindService returned
            // false.
            impl.state = 0;
            BillingLog.info("BillingClient", "Billing service unavailable on device.");
            result = BillingResults.BILLING_UNAVAILABLE;
        }
        listener.onBillingSetupFinished(result);
	}

 /**
  * item is a comma-separated list, and each entry is trimmed. A type containing "subs" in any case
  * queries subscriptions; anything else queries inapp. The pendingCallback parameter is used here,
  * not the field.
  */
 public void querySkuDetails(String item, String pendingCallback, String subsOrInapp)
{
	
	
	List<String> skuList = new ArrayList<> ();
	// For example, "sku1, sku2" becomes [sku1, sku2]. An empty entry between two commas is kept as
	// "".
	String[] skus = item.split(",");
	for (int i = 0; i < skus.length; i++) skuList.add(skus[i].trim());
	
	if(DebugFlags.enabled) Log.d("Nxt", "Querying Google Play for " + item);
	if (subsOrInapp.toLowerCase().contains("subs"))
	{
		List<String> skuList2 = new ArrayList<>(skuList);
	    
	    SkuDetailsParams params = new SkuDetailsParams();
	    params.skuType = "subs";
	    params.skuList = skuList2;
	    
	    this.billingClient.c(params, new SkuDetailsResponseListener()
	    {
	        @Override
	        public void onSkuDetailsResponse(BillingResponse responseCode, List<com.android.billingclient.api.SkuDetails> skuDetailsList)
	        {
	            // Each entry is ByteCodec-encoded and joined inside brackets. An empty list sends
	            // "([])". With no callback name, nothing is sent.
	            String json = "";
				for (SkuDetails details : skuDetailsList)
				{
					if (json.length() > 0) json += ",";
	                json += ByteCodec.encode (details.a);
				 }
	            
	            if (pendingCallback != null) eventSink.OnEvent(pendingCallback + "([" + json + "])");
	        }
	    });
	    
        
	}
	else
	{
		List<String> skuList2 = new ArrayList<>(skuList);
        
        SkuDetailsParams params = new SkuDetailsParams();
        params.skuType = "inapp";
        params.skuList = skuList2;
        
        this.billingClient.c(params, new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResponse responseCode, List<SkuDetails> skuDetailsList)
            {
                String json = "";
				for (SkuDetails details : skuDetailsList)
				{
					if (json.length() > 0) json += ",";
	                json += ByteCodec.encode (details.a);
				 }
                
                if (pendingCallback != null) eventSink.OnEvent(pendingCallback + "([" + json + "])");
            }
        });
    }
}

/**
 * The response clears both static lists but rebuilds only the one matching the queried type. So a
 * subs query also leaves purchasedProducts empty.
 */
public void queryPurchases(String pendingCallback, String subsOrInapp) {
    if (DebugFlags.enabled) Log.d("Nxt", "Querying Google Play for user purchases");
    String skuType = "subs";
    if (!subsOrInapp.toLowerCase().contains("subs")) skuType = "inapp";
    PurchasesResponseListener listener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResponse responseCode, List<Purchase> list) {
        	try
        	{
	            String skuID = "";
	            subscribedProducts = "";
	            purchasedProducts = "";
	            
	            for (int i = 0; i < list.size(); i++)
	            {
		            Purchase purchaseData = list.get(i);
		            if (DebugFlags.enabled) Log.d("Nxt", "purchaseData = " + purchaseData);
		            // Only the first entry of b() is recorded as the product id.
		            String product_id = purchaseData.b().get(0);
		            if(subsOrInapp.toLowerCase().contains("subs"))
		            {
		            	// An id already present in the joined string, by substring match, is not
		            	// added again.
		            	if(!subscribedProducts.contains(product_id))
		            	{
		            		if(subscribedProducts.length() > 0)
		            			subscribedProducts += ",";
		            		subscribedProducts += product_id;
		            	}
		            }
		            else
		            {
			            if(!purchasedProducts.contains(product_id))
		            	{
		            		if(purchasedProducts.length() > 0)
		            			purchasedProducts += ",";
		            		purchasedProducts += product_id;
		            	}
		            }
		            if(skuID.length() > 0)
		            	skuID += ",";
					skuID += ByteCodec.encode (purchaseData.a);
	            }
	            
	            if (pendingCallback != null) eventSink.OnEvent(pendingCallback + "([" + skuID + "])");
	            
	    		// store the new product list
	            if(subsOrInapp.toLowerCase().contains("subs"))
	            {
	            	if (DebugFlags.enabled) Log.d("Nxt", "s_subscribed = " + subscribedProducts);
	            	// Each list is persisted under its own key in the "spremote" preferences.
	            	AndroidUtils.setStringPref(context, "_Subscriptions", subscribedProducts, "spremote");
	            	
	            	if(subscribedProducts.contains("subs_premium"))
	        		{
	        			// The premium flag is only ever set to true here.
	        			ChromeClient.premium = true;
	        		}
	            }
	            else
	            {
	            	if (DebugFlags.enabled) Log.d("Nxt", "s_purchased = " + purchasedProducts);
	            	AndroidUtils.setStringPref(context, "_Purchases", purchasedProducts, "spremote");
	            }
            
			} catch (Exception e) {
				Log.e("Nxt", "PlayStore query failed!", e);
			}
	    }
    };
    
	BillingClientImpl impl = (BillingClientImpl)billingClient;
    
    BillingResponse result;
    if (!impl.isReady())
        {
            result = BillingResults.SERVICE_DISCONNECTED;
        }
    else if (TextUtils.isEmpty(skuType))
        {
            BillingLog.warn("BillingClient", "Please provide a valid SKU type.");
            result = BillingResults.INVALID_SKU_TYPE;
        }
    else
        {
            // The task runs asynchronously with a 30000 ms timeout handled by TimeoutFallback. A
            // non-null return means the listener is called later. Otherwise the error is reported
            // at once with an empty list.
            if(impl.executeAsync(new PurchasesQueryTask(impl, skuType, listener), 30000L, new TimeoutFallback(listener), impl.getHandler()) != null)
            {
                return;
            }
            result = impl.getErrorResult();
        }
    listener.onQueryPurchasesResponse(result, (List) ImmutableListBase.EMPTY_ITERATOR);
}

/**
 * The callback name is stored in the field for onPurchasesUpdated. item is treated as a single
 * trimmed SKU and is not split on commas.
 */
public void startPurchaseQuery(String item, String pendingCallback, String subsOrInapp)
{
	this.pendingCallback = pendingCallback;
	
	List<String> skuList = new ArrayList<> ();
	String skus = item;
	skuList.add(skus.trim());
	
	if(DebugFlags.enabled) Log.d("Nxt", "Querying Google Play for " + item);
	if (subsOrInapp.toLowerCase().contains("subs"))
	{
		List<String> skuList2 = new ArrayList<>(skuList);
	    
	    SkuDetailsParams params = new SkuDetailsParams();
	    params.skuType = "subs";
	    params.skuList = skuList2;
        
	    SkuDetailsResponseListener listener = new SkuDetailsCallback(this);
	    
        this.billingClient.c(params, listener);
	}
	else
	{
		List<String> skuList2 = new ArrayList<>(skuList);
        
        SkuDetailsParams params = new SkuDetailsParams();
        params.skuType = "inapp";
        params.skuList = skuList2;
        
        SkuDetailsResponseListener listener = new SkuDetailsCallback(this);
        
        this.billingClient.c(params, listener);
    }
}

@Override
public void onPurchasesUpdated(BillingResponse responseCode, List<Purchase> purchases)
{
	// Only response code 0 is processed. Any other code is only logged, and no callback fires.
	int response = responseCode.responseCode;
	
	if(DebugFlags.enabled) Log.d("Nxt", "Finished IAP, ResponseCode=" + response);
	
	if(response == 0)
	{
		// Only the first purchase in the list is reported or acknowledged.
		Purchase purchase = purchases.get(0);
		try
		{				
			String SKU = TextUtils.join(",", purchase.b());
			String OrderID = purchase.c.optString("orderId");
			String PackageID = purchase.c.optString("packageName");
			String DeveloperID = purchase.c.optString("developerPayload");
			// The same a() value is used below as the purchase token for acknowledgement.
			String TransactionID = purchase.a();
			AcknowledgeListener listener = new AcknowledgeListener()
	        {
	            @Override public void onAcknowledgePurchaseResponse(BillingResponse response)
	            {
	                if (DebugFlags.enabled) Log.d("Nxt", "IAP onAcknowledgePurchaseResponse: " + response.responseCode);
	            }
	        };
	        // A missing purchaseState reads as 1. Every value except 4 goes on to the
	        // acknowledgement check.
	        int purchaseState = purchase.c.optInt("purchaseState", 1);
	        boolean a = purchaseState != 4 ? true : false;
	        if(a) {
                // A missing "acknowledged" field reads as true, so such a purchase is not
                // acknowledged here.
                if (purchase.c.optBoolean("acknowledged", true)) {                }
                else {
                	// Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
            	    String purchaseToken = purchase.a();
            	        
            	    // This throw lands in the catch below, which logs it and skips the callback.
            	    if (purchaseToken == null) throw new IllegalArgumentException("Purchase token must be set");
            	    /**
            	     * A parameters object used to acknowledge that a user has been granted entitlement for the
            	     * in-app purchase they made.
            	     */
            	        AcknowledgePurchaseParams acknowledgeParams = new AcknowledgePurchaseParams();
            	    acknowledgeParams.purchaseToken = purchaseToken;
            	    billingClient.a(acknowledgeParams, listener);
                }
            }
	       	// Each of the five values is wrapped in backslash-quote pairs in the emitted string.
	       	// The values themselves are inserted unescaped, in the order SKU, order id, token,
	       	// payload, package.
	       	if(pendingCallback != null)	
				eventSink.OnEvent(pendingCallback + "(\\\"" + SKU  + "\\\",\\\"" + OrderID + "\\\",\\\"" + 
					TransactionID + "\\\",\\\"" + DeveloperID + "\\\",\\\"" + PackageID + "\\\")");
		}
		catch(Exception e)
        {
			Log.e("Nxt", "Failed to get IAP data", e);
        }
	}
	else
	{
		if(DebugFlags.enabled) Log.d("Nxt", "IAP purchase failed!");
	}
}
}
