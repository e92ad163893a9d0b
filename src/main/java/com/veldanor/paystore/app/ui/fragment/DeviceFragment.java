/*
 * Fills a RecyclerView through FastAdapter with a header, the paired devices that SetupActivity
 * returns, and a second header titled "Scanning…" until onScanComplete renames it "Available
 * devices"; addDevice appends each discovered device after that header. A tap on a device row
 * calls SetupActivity.onConnect, and the row's connect and test buttons call onDisconnect or
 * onDeviceTest. While started, it listens on EventBus for DeviceConnectedEvent and rebinds every
 * row. The host activity must be a SetupActivity, since getSetupActivity casts to it.
 */
package com.veldanor.paystore.app.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.listeners.ClickEventHook;
import com.mikepenz.fastadapter.listeners.OnClickListener;
import com.veldanor.paystore.app.R;
import com.veldanor.paystore.app.event.DeviceConnectedEvent;
import com.veldanor.paystore.app.model.DeviceModel;
import com.veldanor.paystore.app.presenter.DeviceItem;
import com.veldanor.paystore.app.presenter.HeaderItem;
import com.veldanor.paystore.app.ui.activity.SetupActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The setup screen's device list: a header, the paired devices, a second header, then each
 * device that discovery finds. Rows hand taps back to SetupActivity.
 */
public class DeviceFragment extends Fragment {

    /**
     * mItemAdapter holds the rows in order, and mFastAdapter wraps it as what the RecyclerView
     * shows.
     */
    private final ItemAdapter<IItem> mItemAdapter = new ItemAdapter<>();
    private final FastAdapter<IItem> mFastAdapter = FastAdapter.with(mItemAdapter);
    /**
     * Kept so onScanComplete can retitle the same header object that onCleanAdapter put in the
     * list; each onCleanAdapter replaces it with a new one.
     */
    private HeaderItem mAvailableHeader;

    public static DeviceFragment newInstance() {
        return new DeviceFragment();
    }

    public static String tag() {
        return DeviceFragment.class.getSimpleName();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mFastAdapter.withOnClickListener(new OnClickListener<IItem>() {
            @Override
            public boolean onClick(View v, IAdapter<IItem> adapter, IItem item, int position) {
                // Only device rows start a connect; a header tap returns false, so the click
                // counts as not handled.
                if (item instanceof DeviceItem) {
                    getSetupActivity().onConnect(((DeviceItem) item).getDevice());
                    return true;
                }
                return false;
            }
        });
        mFastAdapter.withEventHook(new ClickEventHook<IItem>() {
            @Override
            public List<View> onBindMany(@NonNull RecyclerView.ViewHolder viewHolder) {
                // Header rows have other holders, so null binds no hook for them; only a device
                // row's connect and test buttons get this click handler.
                if (!(viewHolder instanceof DeviceItem.ViewHolder)) return null;
                DeviceItem.ViewHolder holder = (DeviceItem.ViewHolder) viewHolder;
                return Arrays.<View>asList(holder.buttonConnect, holder.buttonTest);
            }

            @Override
            public void onClick(View v, int position, FastAdapter<IItem> fastAdapter, IItem item) {
                DeviceModel device = ((DeviceItem) item).getDevice();
                // Any click other than button_connect comes from button_test, because onBindMany
                // binds only those two views, and the cast holds because only DeviceItem holders
                // are bound.
                if (v.getId() == R.id.button_connect) {
                    getSetupActivity().onDisconnect(device);
                } else {
                    getSetupActivity().onDeviceTest(device.getAddress());
                }
            }
        });
        recyclerView.setAdapter(mFastAdapter);
        // Builds the rows before the view is returned; it calls getSetupActivity, so the fragment
        // must already be attached to a SetupActivity.
        onCleanAdapter();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events posted while the fragment is stopped are not delivered, because it is registered
        // only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private SetupActivity getSetupActivity() {
        return (SetupActivity) getActivity();
    }

    public void addDevice(DeviceModel device) {
        mItemAdapter.add(DeviceItem.from(device));
    }

    public void onScanComplete() {
        // The header is changed in place, so the adapter is told to rebind its rows to show the
        // new title.
        mAvailableHeader.setTitle("Available devices");
        mFastAdapter.notifyAdapterDataSetChanged();
    }

    /** Starts the list again from the headers and the paired devices, for a new scan. */
    public void onCleanAdapter() {
        mAvailableHeader = new HeaderItem("Scanning…");
        // Clearing first and adding in this order keeps the paired rows between the two headers,
        // so devices from addDevice land after the second header.
        mItemAdapter.clear();
        mItemAdapter.add(new HeaderItem("Paired devices"));
        mItemAdapter.add(new ArrayList<IItem>(DeviceItem.from(getSetupActivity().getPairedDevice())));
        mItemAdapter.add(mAvailableHeader);
    }

    /** The saved device changed, so each row is bound again to show or hide its buttons. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnected(DeviceConnectedEvent event) {
        // The event's address is not read here; every row is rebound instead.
        mFastAdapter.notifyAdapterDataSetChanged();
    }
}
