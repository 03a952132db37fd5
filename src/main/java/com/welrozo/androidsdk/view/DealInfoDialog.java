/*
 * A dialog fragment that receives a deal through its argument Bundle, shows the deal's name and
 * HTML terms, and reports to an optional listener. Creating it through newInstance matters:
 * onCreate reads the deal back from the arguments, which the platform keeps when it recreates the
 * fragment. The listener, by contrast, is a plain field that a recreated instance lacks until
 * setListener is called again. Confirming calls the listener's activate callback and then
 * dismisses, and every dismissal, confirmed or not, reports onProductInfoDialogDismissed.
 */
package com.welrozo.androidsdk.view;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrozo.androidsdk.R;
import com.welrozo.androidsdk.network.model.Deal;

/**
 * Shows a deal's name and terms and asks to confirm its activation.
 */
public class DealInfoDialog extends DialogFragment {

    private Deal deal;
    private OnProductInfoDialogFragmentListener listener;

    public static DealInfoDialog newInstance(Deal deal) {
        DealInfoDialog fragment = new DealInfoDialog();
        Bundle args = new Bundle();
        args.putParcelable("deal", deal);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnProductInfoDialogFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deal = getArguments().getParcelable("deal");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_deal_info, container, false);
        ((TextView) view.findViewById(R.id.name)).setText(deal.getName());
        ((TextView) view.findViewById(R.id.txt_tc)).setText(Html.fromHtml(deal.getTermsAndConditions()));
        view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onProductInfoActivateCoupon(deal);
                }
                // Dismissing after the callback means the listener hears of the activation first
                // and of the dismissal second.
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onProductInfoDialogDismissed();
        }
    }

    public interface OnProductInfoDialogFragmentListener {
        void onFragmentInteraction(Uri uri);

        void onProductInfoDialogDismissed();

        void onProductInfoActivateCoupon(Deal deal);
    }
}
