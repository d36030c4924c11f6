/*
 * Lists in-app products from Google Play Billing in a full-screen dialog and starts a purchase
 * when a row is tapped. onViewCreated builds one BillingClient whose purchase listener passes
 * successful purchases to Helper.payVerify and otherwise re-checks owned purchases. Once the
 * connection is set up it re-verifies owned purchases, turns the product ids from the settings
 * into a details query, sorts the results by price and hands them to the inner adapter on the UI
 * thread. The adapter starts purchases with that same client, and onDestroy ends its connection.
 * The progress bar stays visible until the product list arrives.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.holder.BuyMonetsViewHolder;
import com.lanvaria.vznakomstve.utils.helper.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

public class BuyMonetsDialogFragment extends DialogFragment {

    // Views, adapter
    private RecyclerView mRecycler;
    private PurchaseAdapter mAdapter;

    // Billing client
    private BillingClient mBillingClient;

    // List class for adapter
    class PurchaseAdapter extends RecyclerView.Adapter{

        // List of product details
        List<ProductDetails> productDetailsList = new ArrayList<>();

        // Set list and refresh
        public void setProductDetailsList(List<ProductDetails> productDetails){
            // The given list replaces the current one without copying, and notifyDataSetChanged
            // redraws every row.
            this.productDetailsList = productDetails;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new BuyMonetsViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_buy_monets, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // onCreateViewHolder only ever creates BuyMonetsViewHolder, so this cast matches every
            // row.
            BuyMonetsViewHolder buyMonetsViewHolder = (BuyMonetsViewHolder) holder;
            ProductDetails productDetails = productDetailsList.get(position);

            // Title, price, description
            buyMonetsViewHolder.title.setText(productDetails.getTitle().replaceFirst("\\(.*\\)", "").trim());
            // The title above drops its first parenthesised part: the greedy \(.*\) removes
            // everything from the first "(" to the last ")", so "100 coins (Shop)" becomes "100
            // coins". The price needs one-time offer details, and requireNonNull throws
            // NullPointerException for a product without them.
            buyMonetsViewHolder.price.setText(Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice());
            buyMonetsViewHolder.description.setText(productDetails.getDescription());

            // Click
            buyMonetsViewHolder.itemView.setOnClickListener(v -> {
                // Each flow buys exactly one product, the one in the tapped row.
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails).build());

                // Billing flow params
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList).build();

                // To activity -> launch
                if (getActivity() != null) {
                    // The outcome of the purchase does not return here; it arrives in the
                    // purchases listener set on the client in onViewCreated.
                    mBillingClient.launchBillingFlow(getActivity(), billingFlowParams);
                }
            });
        }

        @Override
        public int getItemCount() {
            return productDetailsList.size();
        }
    }

    // Dialog instance
    public static BuyMonetsDialogFragment newInstance(){
        // Takes no arguments, because the product list is read from the settings when the view is
        // created.
        return new BuyMonetsDialogFragment();
    }

    // On create
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);
    }

    // Create view
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_buy_monets, container, false);
    }

    // On destroy
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the billing connection opened in onViewCreated.
        mBillingClient.endConnection();
    }

    // On view created
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_buy_monets);
        toolbar.setNavigationOnClickListener(v -> {
            try {
                dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        });

        // Recycler and adapter
        mRecycler = view.findViewById(R.id.recycler);
        // The adapter starts with an empty list, so the recycler stays blank behind the progress
        // bar until the query finishes.
        mAdapter = new PurchaseAdapter();

        // Init recycler
        mRecycler.setAdapter(mAdapter);

        // Show progress bar
        view.findViewById(R.id.progress).setVisibility(View.VISIBLE);

        // Purchases updated listener
        if (getContext() != null) {
            // The listener gets results of launchBillingFlow; OK with a non-null list goes to
            // payVerify, and any other result, such as a cancelled purchase, falls back to
            // checking purchases already owned.
            mBillingClient = BillingClient.newBuilder(getContext()).setListener((billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    Helper.payVerify(purchases, mBillingClient, getActivity());
                } else {
                    Helper.verifyOwnedPurchases(mBillingClient, getActivity());
                }
            }).enablePendingPurchases().build();

            // Start connection
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Only a successful setup goes on to query products; any other result leaves
                    // the progress bar visible and the list empty.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Verify, everything already buy
                        Helper.verifyOwnedPurchases(mBillingClient, getActivity());

                        // Offers android
                        JSONArray offers = Settings.get().optJSONObject("offers").optJSONArray("android");

                        // Query list
                        List<QueryProductDetailsParams.Product> products = new ArrayList<>();

                        // Build offers with product id
                        for (int a = 0; a < offers.length(); a++) {
                            // Each entry of the settings array offers.android becomes a one-time
                            // (INAPP) product id in the query.
                            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(offers.optString(a))
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build();
                            products.add(product);
                        }

                        // Build query params
                        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                                .setProductList(products)
                                .build();

                        // Activity to run on ui thread
                        FragmentActivity activity = getActivity();

                        // Async -> get details
                        mBillingClient.queryProductDetailsAsync(params,
                                (billingResult1, productDetailsList) -> {
                                    // A failed query leaves the progress bar showing. The sort is
                                    // ascending by price in micros and changes the returned list
                                    // in place, e.g. 990000 (0.99) comes before 4990000 (4.99).
                                    if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // Sort list
                                        Collections.sort(productDetailsList,
                                                (offer1, offer2) -> Long.compare(offer1.getOneTimePurchaseOfferDetails().getPriceAmountMicros(),
                                                        offer2.getOneTimePurchaseOfferDetails().getPriceAmountMicros()));

                                        // The query callback is not assumed to run on the main
                                        // thread, so the adapter update and hiding the progress
                                        // bar are posted through the activity captured before the
                                        // query started.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Set list
                                                mAdapter.setProductDetailsList(productDetailsList);

                                                // Hide progress
                                                view.findViewById(R.id.progress).setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                });
                    }
                }

                // A lost connection triggers nothing here, so the client is not reconnected and
                // the list shown stays as it is.
                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    @Override
    public int getTheme(){
        // DialogFragment builds its dialog with the theme returned here.
        return R.style.MyTheme_App_NoActionBar_Anim;
    }
}
