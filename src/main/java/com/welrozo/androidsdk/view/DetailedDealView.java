/*
 * A fragment that shows one deal and lets the user activate it. A factory stores either a deal id
 * or a whole parcelled Deal; onCreate reads it back and onCreateView binds the views and always
 * starts an asynchronous fetch, rendering the argument deal at once if there is one. The first tap
 * on the button opens a confirmation dialog whose activate callback reports the deal to the server
 * and opens its action URL. A successful server reply removes the deal from the Prefs cache,
 * relabels the button and sets the activated flag, which survives recreation through the saved
 * state. Private helpers turn the UTC time and expiry strings into local display text.
 */
package com.welrozo.androidsdk.view;

import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welrozo.androidsdk.R;
import com.welrozo.androidsdk.app.Config;
import com.welrozo.androidsdk.network.ApiClient;
import com.welrozo.androidsdk.network.ApiInterface;
import com.welrozo.androidsdk.network.BaseResponse;
import com.welrozo.androidsdk.network.model.Deal;
import com.welrozo.androidsdk.utils.CircleTransform;
import com.welrozo.androidsdk.utils.Prefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The view fields are assigned only in onCreateView, so renderDeal and disablePublish must not run
 * before the view exists.
 */
public class DetailedDealView extends Fragment {
    private static final String TAG = DetailedDealView.class.getSimpleName();

    /**
     * Stays 0 when the fragment was built from a Deal, because getLong returns 0 for a missing
     * key; fetchDeal then takes the id from the deal.
     */
    private long dealId;
    /**
     * Null until the arguments supply a parcelled deal or a fetch succeeds; a successful response
     * replaces it entirely.
     */
    private Deal deal;
    private TextView name;
    private TextView desc;
    private TextView timePeriod;
    private TextView datePeriod;
    private TextView terms;
    private ImageView imgBanner;
    private ImageView imgThumbnail;
    private Button btnActivate;
    private DealInfoDialog dealInfoDialog;
    /**
     * False until updateDeal gets a reply with no error, or until the saved state restores it; it
     * decides whether a tap shows the dialog or opens the URL.
     */
    private boolean isDealActivated;

    public DetailedDealView() {
        // Required empty public constructor
    }

    /**
     * Only the id is stored, so the view stays empty until the fetch returns.
     */
    public static DetailedDealView newInstance(long dealId) {
        DetailedDealView fragment = new DetailedDealView();
        Bundle args = new Bundle();
        args.putLong("dealId", dealId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The whole deal is parcelled so it can be drawn before the network replies; its id is still
     * fetched.
     */
    public static DetailedDealView newInstance(Deal deal) {
        DetailedDealView fragment = new DetailedDealView();
        Bundle args = new Bundle();
        args.putParcelable("deal", deal);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key gives 0 or null, so after either factory only one of these two values
            // carries data.
            dealId = getArguments().getLong("dealId");
            deal = getArguments().getParcelable("deal");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_detailed_deal_view, container, false);

        name = view.findViewById(R.id.name);
        desc = view.findViewById(R.id.desc);
        datePeriod = view.findViewById(R.id.lbl_period_day);
        timePeriod = view.findViewById(R.id.lbl_period_time);
        imgThumbnail = view.findViewById(R.id.thumbnail);
        imgBanner = view.findViewById(R.id.img_banner);
        terms = view.findViewById(R.id.txt_tc);
        btnActivate = view.findViewById(R.id.btn_activate);
        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDealActivated) {
                    // show info page
                    showConfirmation();
                } else {
                    openDealActivateUrl();
                }
            }
        });

        Log.e(TAG, "dealId: " + dealId);

        // fetch data
        fetchDeal();
        // fetchDeal only enqueues its call, so the argument deal is drawn first and the server
        // copy redraws over it later.
        if (deal != null) {
            renderDeal();
        }

        return view;
    }

    private void fetchDeal() {
        ApiInterface apiService =
                ApiClient.getClient(getActivity()).create(ApiInterface.class);
        // prefer the id of a deal passed via arguments
        if (deal != null) {
            dealId = deal.getId();
        }

        Log.e(TAG, "fetchDeal: " + dealId);

        // With neither argument present, the request is sent with id 0.
        Call<Deal> call = apiService.getDeal(dealId);
        call.enqueue(new Callback<Deal>() {
            @Override
            public void onResponse(Call<Deal> call, Response<Deal> response) {
                Log.e(TAG, "onResponse: " + response);
                // a fragment that the user has left renders nothing
                if (!response.isSuccessful() || !isAdded()) return;

                // The body may be null, in which case renderDeal logs and returns without touching
                // the views.
                deal = response.body();
                renderDeal();
            }

            @Override
            public void onFailure(Call<Deal> call, Throwable t) {
                Log.e(TAG, "onFailure: " + t.getLocalizedMessage());
            }
        });
    }

    private void createTmpDeal() {
    }

    /**
     * Name and description are always overwritten; the guarded fields below keep their earlier
     * text when the new deal has them empty.
     */
    private void renderDeal() {
        if (deal == null) {
            Log.e(TAG, "deal is null. Skipping rendering!");
            return;
        }

        name.setText(deal.getName());
        desc.setText(deal.getDescription());

        // The remaining-days label is filled only inside this branch, so a deal without both times
        // shows no days left even when it has an expiry.
        if (!TextUtils.isEmpty(deal.getStartTime()) && !TextUtils.isEmpty(deal.getEndTime())) {
            // local time conversion
            timePeriod.setText(getTime(deal.getStartTime()) + " - " + getTime(deal.getEndTime()));
            datePeriod.setText(getRemainingDays());
        }

        if (!TextUtils.isEmpty(deal.getTermsAndConditions())) {
            // The terms are parsed as HTML, so their tags become styled text.
            terms.setText(Html.fromHtml(deal.getTermsAndConditions()));
        }

        if (!TextUtils.isEmpty(deal.getImageUrl())) {
            Glide.with(this).load(deal.getImageUrl()).into(imgBanner);
        }

        if (!TextUtils.isEmpty(deal.getShopImage())) {
            Log.e(TAG, "shop image:" + deal.getShopImage());
            // The shop image is cropped to a circle by CircleTransform before it is shown.
            Glide.with(this).load(deal.getShopImage()).transform(new CircleTransform(getActivity())).into(imgThumbnail);
        }
    }

    private void showConfirmation() {
        // A dialog that is still showing is closed first, so repeated taps do not stack dialogs.
        if (dealInfoDialog != null && dealInfoDialog.isAdded())
            dealInfoDialog.dismiss();

        // show prompt
        dealInfoDialog = DealInfoDialog.newInstance(deal);
        dealInfoDialog.setListener(new DealInfoDialog.OnProductInfoDialogFragmentListener() {
            @Override
            public void onFragmentInteraction(Uri uri) {

            }

            @Override
            public void onProductInfoDialogDismissed() {

            }

            // The server update and the URL start together; the browser opens whether or not the
            // update later succeeds.
            @Override
            public void onProductInfoActivateCoupon(Deal deal) {
                // send to server
                updateDeal(deal);

                // open url
                openDealActivateUrl();
            }
        });

        // The dialog goes through the activity's framework FragmentManager, not through this
        // support fragment's own manager.
        FragmentManager fm = getActivity().getFragmentManager();
        dealInfoDialog.show(fm, "dealDialog");
    }

    private void openDealActivateUrl() {
        // Without a deal or an action URL the tap does nothing.
        if (deal != null && !TextUtils.isEmpty(deal.getActionURL())) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(deal.getActionURL()));
            startActivity(i);
        }
    }

    private void updateDeal(final Deal deal) {
        Log.e(TAG, "updateDeal");
        ApiInterface apiService =
                ApiClient.getClient(getActivity()).create(ApiInterface.class);

        // Only the deal's id is sent to the server.
        Call<BaseResponse> call = apiService.updateDeal(deal.getId());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                Log.e(TAG, "onResponse: " + response);
                // a fragment that the user has left has no activity for the cache and the button
                if (!response.isSuccessful() || !isAdded()) return;

                BaseResponse dealResponse = response.body();
                // A null error field counts as success; any other reply leaves the flag false, so
                // the next tap shows the dialog again.
                if (dealResponse.getError() == null) {
                    // deal is updated.. so remove from cache
                    deleteDeal(deal);

                    disablePublish();
                    isDealActivated = true;
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Log.e(TAG, "onFailure: " + t.getLocalizedMessage());
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flag saved here is read back in onActivityCreated under the same key.
        super.onSaveInstanceState(outState);
        // keep track if deal is already activated
        outState.putBoolean("is_deal_activated", isDealActivated);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // restores the activated state after the fragment is recreated
        if (savedInstanceState != null) {
            isDealActivated = savedInstanceState.getBoolean("is_deal_activated", false);
            if (isDealActivated) {
                // onCreateView runs before onActivityCreated, so the button exists here and can be
                // relabelled.
                disablePublish();
            }
        }
    }

    /**
     * The cached list is copied, the first entry equal to the deal by Deal.equals is removed, and
     * the list is stored back; if nothing matches, it is stored unchanged.
     */
    private void deleteDeal(Deal deal) {
        List<Deal> deals = new ArrayList<>();
        deals.addAll(Prefs.with(getActivity()).getDeals());

        deals.remove(deal);

        Prefs.with(getActivity()).storeDeals(deals);
    }

    private void disablePublish() {
        btnActivate.setText(getString(R.string.btn_deal_activated));
        // Alpha 1 draws the button fully opaque.
        btnActivate.setAlpha(1);
    }

    /**
     * Convert a UTC time of day to local time
     */
    private String getTime(String timestamp) {
        // converts dates and times stored in UTC to local
        try {
            // Only a time of day is parsed, so on a ParseException the method returns an empty
            // string and the label shows just " - ".
            SimpleDateFormat sdf = new SimpleDateFormat("H:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dateObj = sdf.parse(timestamp);
            // 12-hour clock, hours 1 to 12: 18:30:00 UTC in a UTC+2 zone becomes "8:30 PM"
            SimpleDateFormat output = new SimpleDateFormat("h:mm a");
            output.setTimeZone(TimeZone.getDefault());
            return output.format(dateObj);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * get remaining days
     */
    private String getRemainingDays() {
        //converts dates stored in UTC to days remaining
        if (!TextUtils.isEmpty(deal.getExpiryTime())) {
            try {
                // After parsing in UTC, the date is printed as yyyy-MM-dd in the device zone, so
                // when the expiry carries a time it can move a day: 23:30 UTC falls on the next
                // date in a UTC+2 zone.
                SimpleDateFormat fmt = new SimpleDateFormat(Config.DATE_FORMAT);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = fmt.parse(deal.getExpiryTime());
                SimpleDateFormat fmtOut = new SimpleDateFormat("yyyy-MM-dd");
                fmtOut.setTimeZone(TimeZone.getDefault());

                String left = getTimeLeft(fmtOut.format(date));
                // A result of "1 day" becomes "(1 day remaining)"; an empty result gives an empty
                // label.
                return TextUtils.isEmpty(left) ? "" : "(" + left + " remaining)";
            } catch (ParseException e) {
                Log.e(TAG, "exception : " + e.getMessage());
                return "";
            } catch (Exception e) {
                Log.e(TAG, "exception : " + e.getMessage());
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Get time left until the given yyyy-MM-dd date
     */
    public static String getTimeLeft(String date) {
        String[] dateSplit = date.split("-");

        // One is subtracted to match the zero-based Calendar.MONTH.
        int targetMonth = Integer.parseInt(dateSplit[1]) - 1;
        int targetYear = Integer.parseInt(dateSplit[0]);
        int targetDay = Integer.parseInt(dateSplit[2]);
        int targetHour = 0;
        int targetMinute = 0;
        int targetSecond = 0;

        Calendar now = Calendar.getInstance();
        // The target time of day is 00:00:00, so the second, minute and hour differences are zero
        // or negative.
        int seconds = targetSecond-Calendar.getInstance().get(Calendar.SECOND);
        int minutes = targetMinute - Calendar.getInstance().get(Calendar.MINUTE);
        int hours = targetHour- Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int days = targetDay- Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // months count the years between too
        int month = targetMonth-Calendar.getInstance().get(Calendar.MONTH) + 12 * (targetYear - Calendar.getInstance().get(Calendar.YEAR));
        // a borrowed month adds the days of the current month
        final int daysInMonth = now.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar to = Calendar.getInstance();
        // Only year, month and day are set, so to keeps the time of day it had when it was
        // created.
        to.set(targetYear, targetMonth, targetDay);


        // Borrowing runs whenever the target day is not today.
        if (!(month==0 && days == 0)) {
            // Trace: now is 15:20:00 on day 10, target is day 12 of the same month; minutes -20
            // become 40 with hours -16, hours become 8 with days 1, and the result is "1 day".
            while (seconds < 0) {
                seconds = (seconds + 60) % 60;
                minutes--;
            }
            while (minutes < 0) {
                minutes = (minutes + 60) % 60;
                hours--;
            }
            while (hours < 0) {
                hours = (hours + 24) % 24;
                days--;
            }
            while (days < 0) {
                // A negative day count is raised by the length of the current month, and one month
                // is taken away.
                days = (days + daysInMonth) % daysInMonth;
                month--;
            }
            while (month < 0) {
                month = (month + 12) % 12;
            }
        }

        // The singular form is used only for exactly 1.
        String hoursText = (hours == 1) ? "hour" : "hours";
        String daysText = (days == 1) ? "day" : "days";
        String monthText = (month == 1) ? "month" : "months";
        // A date already behind the current moment gives an empty string.
        if ((now.after(to))) {
            return "";
        } else {
            String mnth = "";
            String dys = "";
            String hrs = "";
            // Only the largest non-zero unit is shown, months before days before hours, so the
            // result holds at most one unit and is empty when all three are zero.
            if (month > 0) {
                mnth = month + " " + monthText;
            }
            if (month <= 0) {
                if (days > 0) {
                    dys = days + " " + daysText;
                }
                if (days <= 0) {
                    if (hours > 0) {
                        hrs = hours + " " + hoursText;
                    }
                }
            }
            return mnth + dys + hrs;
        }

    }

}
