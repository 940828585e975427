package com.veltaren.motolive.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltaren.motolive.R;
import com.veltaren.motolive.domain.taxi.adapters.CorridaAdapter;
import com.veltaren.motolive.domain.taxi.listeners.CorridasListener;
import com.veltaren.motolive.domain.taxi.models.Corrida;
import com.veltaren.motolive.domain.taxi.models.CorridasManager;
import com.veltaren.utils.SnackbarCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * A list fragment representing a list of Corridas. List items can be given an
 * 'activated' state upon selection.
 * Activities containing this fragment MUST implement the {@link Callbacks} interface.
 */
public class CorridaListFragment extends ListFragment {
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onItemSelected(String corridaJsonString);
    }
    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) {
        }

    };
    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    private TextView mEmptyListTextView;

    private View mFragmentView;

    private ProgressBar mProgressBar;

    private CorridaAdapter mListAdapter;

    private List<Corrida> mItems;

    private ListView mListView;

    /**
     * Holds the next-page URL from the last successful response. It starts empty, which also stops
     * paging until the first page has arrived.
     */
    protected String mNextPageUrl = "";

    /**
     * Set while a next-page request is in flight, so the repeated onScroll calls at the bottom of
     * the list don't start duplicate requests. It is cleared when the result arrives, failed or not.
     */
    private boolean flag_loading = false;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CorridaListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter wraps this same list, so later addAll calls plus notifyDataSetChanged update
        // the rows without replacing the adapter.
        mItems = new ArrayList<>();
        mListAdapter = new CorridaAdapter(getContext(), mItems);
        setListAdapter(mListAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the fragment layout
        mFragmentView = inflater.inflate(R.layout.corrida_list_content, container, false);
        return mFragmentView;
    }

    /**
     * Initialize the UI elements
     */
    protected void initUIElements(){
        // This runs from onViewCreated, because getListView needs the inflated content view.
        mProgressBar = (ProgressBar) mFragmentView.findViewById(R.id.list_corrida_progressBar);
        if(mProgressBar!=null){
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.md_white_1000), PorterDuff.Mode.SRC_IN);
        }
        mListView = getListView();
        mListView.setDividerHeight(0);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row is visible when first + visible reaches the total. For example,
                // first 15 + visible 5 == total 20. Requiring totalItemCount != 0 keeps an empty
                // list from triggering a load.
                if((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0){
                    // An empty mNextPageUrl means there is no further page, so scrolling to the
                    // end does nothing.
                    if(!flag_loading && !mNextPageUrl.isEmpty()){
                        flag_loading = true;
                        mProgressBar.setVisibility(View.VISIBLE);
                        if(!mNextPageUrl.isEmpty()) {
                            getCorridas(mNextPageUrl);
                        }
                    }
                }
            }
        });
        mEmptyListTextView = (TextView) mFragmentView.findViewById(R.id.internalEmpty);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUIElements();

        // The first page is requested on every view creation. The saved activated position is then
        // restored against the list as it stands.
        getCorridas();

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    protected void getCorridas(){
        // An empty URL requests the first page.
        getCorridas("");
    }

    /**
     * Gets Corrida from server
     */
    protected void getCorridas(String nextPageUrl){
        CorridasManager.getMinhasCorridasPassageiroFromServer(getContext(), new CorridasListener() {
            @Override
            public void callbackCorridasList(ArrayList<Corrida> corridas, String nextPageUrl) {
                // A null list signals a failed request. Items and the next-page URL are left
                // unchanged.
                if(corridas == null){
                    // The view is gone when the screen was left before the answer came.
                    if (getView() != null) {
                        SnackbarCreator.createInfoSnackbar(getContext(), getListView(), "Erro ao pegar lista de corridas!").show();
                    }
                    flag_loading = false;
                    mProgressBar.setVisibility(View.GONE);
                }else{
                    mNextPageUrl = nextPageUrl;
                    // The empty-list text is shown only when the first page comes back empty. An
                    // empty later page leaves existing rows visible.
                    if(corridas.isEmpty() && mItems.isEmpty()){
                        mEmptyListTextView.setVisibility(View.VISIBLE);
                    }else{
                        mEmptyListTextView.setVisibility(View.GONE);
                    }
                    // Pages are appended in arrival order, so list positions stay aligned with
                    // mItems.
                    mItems.addAll(corridas);
                    mListAdapter.notifyDataSetChanged();
                    flag_loading = false;
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        }, nextPageUrl);

    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Notify the active callbacks interface (the activity, if the fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(mItems.get(position).toJson());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A position is saved only when a row is activated, so restore checks containsKey first.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            // INVALID_POSITION unchecks the row that was previously activated.
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
}
