/*
 * Turns a list of DigitalProduct entries into rows, each with a title, a description and a
 * purchase button labelled with the price. update swaps in a new list and redraws everything. A
 * tap on a purchase button hands that row's product to the registered ProductClickedListener.
 * Until update is first called, the adapter shows no rows.
 */
package jp.co.draralor.walknavi.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.libs.account.DigitalProduct;
import jp.co.draralor.walknavi.vmap.R;

class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

    /**
     * Optional. While it is null, taps on purchase buttons do nothing.
     */
    private ProductClickedListener mListener;
    private ArrayList<DigitalProduct> adapterData;

    void setListener(ProductClickedListener listener) {
        mListener = listener;
    }

    /**
     * Keeps the caller's list reference itself and refreshes every row. Passing null empties the
     * list, because getItemCount then returns 0.
     */
    void update(ArrayList<DigitalProduct> items) {
        adapterData = items;
        notifyDataSetChanged();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.account_ticket_item, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        DigitalProduct item = adapterData.get(position);
        // The greedy pattern removes everything from the first " (" to the last ")". For example,
        // "Pass (A) extra (B)" becomes "Pass", and a title without that pattern is left as it is.
        holder.titleTextView.setText(item.getTitle().replaceFirst(" \\(.+\\)", ""));
        holder.descriptionTextView.setText(item.getDescription());
        holder.purchaseButton.setText(item.getPrice());
        // The product travels on the button's tag, so the click handler reports the product this
        // button was last bound to.
        holder.purchaseButton.setTag(item);
        holder.purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mListener is read at click time, so calling setListener later also applies to
                // rows that are already bound.
                if (null != mListener) {
                    mListener.onProductClicked((DigitalProduct) view.getTag());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 until the first update, so the list shows nothing before then.
        return null != adapterData ? adapterData.size() : 0;
    }

    class ProductViewHolder extends RecyclerView.ViewHolder {

        private TextView titleTextView;
        private TextView descriptionTextView;
        private Button purchaseButton;

        ProductViewHolder(View view) {
            super(view);
            titleTextView = (TextView) view.findViewById(R.id.product_title);
            descriptionTextView = (TextView) view.findViewById(R.id.product_description);
            purchaseButton = (Button) view.findViewById(R.id.product_purchase);
        }
    }

    interface ProductClickedListener {
        void onProductClicked(DigitalProduct product);
    }
}
