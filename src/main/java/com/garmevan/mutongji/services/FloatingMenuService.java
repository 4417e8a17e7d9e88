package com.garmevan.mutongji.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.WindowManager;

import com.garmevan.mutongji.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import accessibility.rule.sync.EltaRioManager;
import app.bookkeeping.popup.BillPopupGate;
import app.db.BillDatabase;
import app.keeping.BillEditView;
import app.util.FileLogger;
import ledger.Account;
import ledger.BillBook;
import ledger.BillRecord;
import ledger.BillType;

/**
 * Hosts the native bill-edit popup. Started with a recognised bill's fields as intent extras (by
 * BillRecognitionTask, BillAnalyzeTask and the testShowFloatingKeeping channel call), it builds the
 * bill, puts it into EltaRioManager's live bill, shows a BillEditView in an overlay window and saves
 * through EltaRioManager.trySaveBill. The sheets the view opens share that window.
 */
public class FloatingMenuService extends Service implements OverlayWindow.OverlayProvider {
    /** Category id that every transfer carries (BillEditView sets the same on a type change). */
    public static final int TRANSFER_TID = 497;

    private static volatile boolean running;
    private static volatile boolean showing;

    /** AI category requests of recognised bills, by request id, from registration until the popup closes. */
    public static final Map<String, CategoryRequest> categoryRequests = new ConcurrentHashMap<>();

    public static final class CategoryRequest {
        public final int type;
        public final Integer bid;
        public final List<String> categoryIds;
        public final List<String> categoryOptions;

        CategoryRequest(int type, Integer bid, List<String> categoryIds, List<String> categoryOptions) {
            this.type = type;
            this.bid = bid;
            this.categoryIds = categoryIds;
            this.categoryOptions = categoryOptions;
        }
    }

    private OverlayWindow overlay;
    private BillEditView editView;
    private long popupToken;
    private String categoryRequestId;
    private String category;
    private String shop;
    private boolean saving;
    private HandlerThread saveThread;
    private Handler saveHandler;

    public static boolean isRunning() {
        return running;
    }

    public static boolean isShowing() {
        return showing;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void registerCategoryRequest(String requestId, int type, Integer bid, List categoryIds, List categoryTypes) {
        if (requestId == null) return;
        categoryRequests.put(requestId, new CategoryRequest(type, bid,
                categoryIds == null ? new ArrayList<>() : new ArrayList<String>(categoryIds),
                categoryTypes == null ? new ArrayList<>() : new ArrayList<String>(categoryTypes)));
    }

    public static void cancelCategoryRequest(String requestId) {
        if (requestId != null) categoryRequests.remove(requestId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // trySaveBill shows a Toast, so it runs on a thread with a Looper.
        saveThread = new HandlerThread("bill-save");
        saveThread.start();
        saveHandler = new Handler(saveThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            if (editView == null) stopSelf();
            return START_NOT_STICKY;
        }
        long token = intent.getLongExtra(BillPopupGate.POPUP_TOKEN_KEY, 0L);
        String requestId = intent.getStringExtra("categoryRequestId");
        // A recognised bill holds a gate token; one that is no longer active (expired or replaced)
        // is not shown.
        if (token != 0L && !BillPopupGate.INSTANCE.claim(token, SystemClock.elapsedRealtime())) {
            FileLogger.getInstance().logAsync("FloatingMenuService: popup token %d not claimed", token);
            cancelCategoryRequest(requestId);
            if (editView == null) stopSelf();
            return START_NOT_STICKY;
        }
        // A new bill replaces one still on screen, which is discarded.
        if (editView != null) {
            dismissPopup();
        }
        popupToken = token;
        categoryRequestId = requestId;
        category = intent.getStringExtra("category");
        shop = intent.getStringExtra("shop");
        try {
            BillRecord bill = resolveBill(intent);
            EltaRioManager.getInstance().getBillLiveData().setValue(bill);
            showPopup();
            if (intent.getBooleanExtra("billExist", false)) {
                editView.showError(getString(R.string.popup_bill_exists));
            }
        } catch (RuntimeException e) {
            FileLogger.getInstance().logException("FloatingMenuService show", e);
            dismissPopup();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds the bill from the extras. Ids that name no book, account or category in the database
     * are dropped, so the popup shows them as unset and the user picks again.
     */
    public BillRecord resolveBill(Intent intent) {
        BillDatabase db = BillDatabase.getInstance();
        if (!db.isOpen()) {
            EltaRioManager.getInstance().openDatabaseSafely(null);
        }
        BillRecord bill = new BillRecord(intent.getIntExtra("income", 2));
        if (intent.hasExtra("amount")) bill.amount = intent.getDoubleExtra("amount", 0);
        if (intent.hasExtra("discount")) bill.discount = intent.getDoubleExtra("discount", 0);
        bill.remark = intent.getStringExtra("remark");
        // Without a recognised date the bill is recorded now.
        bill.billTime = intent.getLongExtra("date", System.currentTimeMillis());

        Integer bid = intExtra(intent, "bid");
        BillBook book = bid == null ? null : db.getBillBook(bid);
        if (book != null && book.del == null) {
            bill.bid = book.bid;
            bill.sBid = book.sBid;
        }
        Integer cid = intExtra(intent, "cid");
        Account account = cid == null ? null : db.getCash(cid);
        bill.cid = account == null ? null : account.cid;
        Integer toCid = intExtra(intent, "toCid");
        Account toAccount = toCid == null ? null : db.getCash(toCid);
        bill.toCid = toAccount == null ? null : toAccount.cid;

        if (bill.income == 3) {
            // Transfers have no category picker in the popup.
            bill.tid = TRANSFER_TID;
        } else {
            Integer tid = intExtra(intent, "tid");
            BillType type = tid == null ? null : db.getBillType(tid);
            if (type != null) {
                bill.tid = type.tid;
            }
        }
        return bill;
    }

    private static Integer intExtra(Intent intent, String key) {
        Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    private void showPopup() {
        overlay = OverlayWindow.create(this, this::onOverlayGone);
        // Services carry no theme, and the popup's widgets need one.
        Context themed = new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_NoActionBar);
        editView = new BillEditView(themed);
        editView.setBookkeepingCallback(new BillEditView.BookkeepingCallback() {
            @Override
            public void onSave() {
                save();
            }

            @Override
            public void onAppIconClick() {
                openApp();
            }

            @Override
            public void onClose() {
                closePopup();
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        params.format = PixelFormat.TRANSLUCENT;
        // Focusable, so BACK reaches the view and its fields get the keyboard.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        params.setTitle("FloatingMenu");
        overlay.addOverlay(editView, params);
        showing = true;
    }

    /**
     * Saves off the main thread. An empty answer means saved and closes the popup; any other
     * answer is the error the popup shows.
     */
    public void save() {
        if (saving || editView == null) return;
        saving = true;
        BillEditView view = editView;
        String categoryName = category;
        String shopName = shop;
        saveHandler.post(() -> {
            String error;
            try {
                error = EltaRioManager.getInstance().trySaveBill(categoryName, shopName);
            } catch (RuntimeException e) {
                FileLogger.getInstance().logException("FloatingMenuService save", e);
                error = EltaRioManager.getInstance().getSaveFailureTip();
            }
            String result = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                saving = false;
                if (view != editView) return;
                if (result == null || result.isEmpty()) {
                    closePopup();
                } else {
                    view.showError(result);
                }
            });
        });
    }

    public void openApp() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        }
    }

    /** Closes the popup, unsaved edits discarded, and stops the service. */
    public void closePopup() {
        dismissPopup();
        stopSelf();
    }

    private void onOverlayGone() {
        // The accessibility host that owned the window went away.
        overlay = null;
        closePopup();
    }

    private void dismissPopup() {
        if (overlay != null) {
            OverlayWindow window = overlay;
            overlay = null;
            window.dispose();
        }
        editView = null;
        showing = false;
        saving = false;
        cancelCategoryRequest(categoryRequestId);
        categoryRequestId = null;
        if (popupToken != 0L) {
            // Closing starts the cooldown for this bill; reset frees the gate for the next popup.
            BillPopupGate.INSTANCE.close(popupToken, SystemClock.elapsedRealtime());
            BillPopupGate.INSTANCE.reset(popupToken);
            popupToken = 0L;
        }
    }

    @Override
    public OverlayWindow getOverlay() {
        return overlay;
    }

    @Override
    public void onDestroy() {
        dismissPopup();
        saveThread.quitSafely();
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
