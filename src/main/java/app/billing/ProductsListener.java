/*
 * Receives the product list requested by BillingManager.init, stores it on the manager and then
 * asks the app to sync in-app purchases; failures are only logged.
 */
package app.billing;

import api.response.BaseResponse;
import api.response.ProductsResponse;
import app.device.api.ApiRequest;

import com.talradex.worldmessage.state.WorldMessage;

class ProductsListener implements ApiRequest.ResultCallback {
    final BillingManager manager;
    ProductsListener(BillingManager manager) {
        super();
        this.manager = manager;
    }
    @Override
    public void onResult(ApiRequest.ResultCode code, BaseResponse response) {
        switch(code) {
            case Success:
                // handle getProductsRequest sucess
                manager.products = ((ProductsResponse)response).getProducts();
                WorldMessage.getInstance().getDebugSettings().log("GANYMEDE RESPONSE: " + manager.products.size());
                WorldMessage.getInstance().syncInAppPurchases();
                break;
            default:
                // Handle failure
                WorldMessage.getInstance().getDebugSettings().log("GANYMEDE ERROR getProducts failed");
                break;

        }
    }
}
