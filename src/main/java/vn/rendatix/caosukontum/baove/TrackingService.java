package vn.rendatix.caosukontum.baove;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dịch vụ định vị chạy trong ca trực: lấy vị trí liên tục kể cả khi màn hình tắt, lưu điểm
 * hành trình và sự kiện trong máy, rồi gửi lên ({@code gs_tracks}, {@code gs_events} và trạng
 * thái trực tiếp) khi có mạng.
 */
public class TrackingService extends Service {

  /**
   * Called on the GPS thread for every fix that passes the age check, before the accuracy and
   * track filters.
   */
  interface Listener { void onLocation(JSONObject p); }

  static volatile Listener listener = null;
  /**
   * True from onCreate until onDestroy; volatile because other threads read it.
   */
  static volatile boolean running = false;

  static final String ACTION_STOP = "vn.rendatix.caosukontum.baove.STOP";
  static final String ACTION_REFRESH = "vn.rendatix.caosukontum.baove.REFRESH";
  static final String EXTRA_REASON = "reason";

  // ── Thông báo ─────────────────────────────────────────────────────────────────
  private static final String CH_TRACK = "hanhtrinh_tracking";
  private static final String CH_ALERT = "hanhtrinh_alert";
  private static final int NOTIF_ID = 3001;
  private static final int ALERT_GPS = 3002;
  private static final int ALERT_AUTH = 3003;
  private static final int ALERT_PERM = 3004;
  private static final int ALERT_BATTERY = 3005;
  private static final int ALERT_BATT_OPT = 3006;

  // ── Nhịp chính ────────────────────────────────────────────────────────────────
  private static final long TICK_MS = 5_000;
  private static final long LIVE_MOVING_MS = 15_000;
  private static final long HEARTBEAT_MS = 60_000;
  private static final long FLUSH_MS = 60_000;
  /** Chu kỳ lấy vị trí khi đang chạy / khi đứng yên. */
  private static final long FIX_MOVING_MS = 1_000;
  private static final long FIX_STILL_MS = 30_000;
  private static final float MOVE_RADIUS_M = 25f;
  private static final long STILL_AFTER_MS = 3 * 60_000;
  /** Không có fix nổi 3 phút → khởi động lại bộ định vị (đổi bộ định vị). */
  private static final long NO_FIX_RESTART_MS = 3 * 60_000;

  /** Lọc điểm hành trình: bỏ điểm sai số lớn, quá gần nhau hoặc quá sát nhau về thời gian. */
  private static final float TRACK_MAX_ACC_M = 100f;
  private static final float TRK_MIN_DIST_M = 3f;
  private static final long TRK_MIN_GAP_MS = 900;
  private static final float TRK_TURN_DEG = 20f;
  private static final long TRK_KEEPALIVE_MS = 60_000;
  private static final long BATT_OPT_CHECK_MS = 300_000;
  /** Điểm cũ hơn mốc này lúc gửi được coi là gửi trễ. */
  private static final long LATE_MS = 3 * 60_000;
  private static final long AUTH_RETRY_MS = 10 * 60_000;
  private static final long NET_STUCK_MS = 60_000;
  private static final long MAX_FIX_AGE_MS = 120_000;
  private static final long GPS_NAG_MS = 120_000;

  // ── Giới hạn lô ───────────────────────────────────────────────────────────────
  private static final int BATCH_EVENTS = 50;
  /** Số điểm tối đa đọc ra mỗi lượt gửi. */
  private static final int TRK_BATCH = 1500;
  /** Số điểm tối đa trong một doc {@code gs_tracks}. */
  private static final int TRK_PER_DOC = 150;
  private static final int LOW_BATTERY = 15;

  // ── Trạng thái dùng chung (đọc từ luồng khác) ─────────────────────────────────
  private static volatile JSONObject snapshot = new JSONObject();

  // ── Nội bộ — chỉ chạy trên luồng GPS ─────────────────────────────────────────
  private HandlerThread thread;
  private Handler h;
  private TrackingConfig cfg;
  private TrackingStore store;
  private Uploader up;
  private PowerManager.WakeLock wakeLock;

  /** Một BroadcastReceiver duy nhất cho mọi sự kiện hệ thống (GPS bật/tắt, sạc, tắt nguồn…). */
  private BroadcastReceiver sysReceiver;

  // ── Gửi ───────────────────────────────────────────────────────────────────────
  private ExecutorService net;
  /**
   * netGen is bumped on the GPS thread whenever the executor is replaced; a run compares its
   * captured value to tell that its result is stale.
   */
  private final AtomicBoolean netBusy = new AtomicBoolean(false);
  private volatile int netGen = 0;
  private final Runnable tickRunnable = this::tick;

  // ── Định vị ───────────────────────────────────────────────────────────────────
  private String engine = "";
  private boolean preferFused = true;
  private FusedLocationProviderClient fused;
  private LocationManager lm;
  private LocationCallback fusedCb;
  private LocationListener lmListener;
  private long engineStartedAt;
  private long fixInterval = FIX_MOVING_MS;

  private Location lastFix;
  /**
   * The last position counted as movement; distance from it decides whether the device is moving.
   */
  private Location anchor;
  private boolean moving = true;
  private long lastFixAt;
  private long lastMoveAt;
  private Location lastTrk;
  private long lastTrkAt;
  /** Quãng đường ca: đọc từ cấu hình lần đầu cần đến, sau đó cộng dồn. Âm là chưa đọc. */
  private float shiftDist = -1f;
  /** Điểm cuối đã được tính vào quãng đường. */
  private Location lastDistPt;
  /** Vị trí có bị phần mềm giả lập? — hiện trong trạng thái gửi lên cho người quản lý. */
  private boolean lastFixMock;

  // ── Nhịp & trạng thái ─────────────────────────────────────────────────────────
  private long lastLiveAt;
  private long lastLiveFixAt;
  private long lastHeartbeatAt;
  private long lastFlushAt;

  private int flushFailures;
  private long flushBackoffUntil;
  private long lastAuthFailAt;
  /** Khi nào lượt gửi hiện tại bắt đầu — để phát hiện treo. */
  private long netStartedAt;
  private long lastUploadOkAt;
  private String lastUploadError = "";
  private String lastNotifText = "";
  private String appVersion = "";

  private boolean gpsEnabled = true;
  private boolean permOk = true;
  private boolean authOk = true;
  private int battery = -1;
  private boolean charging = false;
  private boolean lowBatteryReported = false;
  private boolean stopping = false;
  private boolean mockReported = false;
  private String gpsOffWhy = "";
  private long gpsOffSince = 0;
  private long lastGpsNagAt = 0;
  private long lastBattOptCheckAt = 0;
  private boolean battOptOk = true;
  private String lastNotifTitleKey = "";

  // ── Vòng đời ──────────────────────────────────────────────────────────────────

  @Override
  public void onCreate() {
    super.onCreate();
    cfg = new TrackingConfig(this);
    store = TrackingStore.get(this);
    up = new Uploader(cfg);
    appVersion = readAppVersion();
    createChannels();

    // Vào foreground ngay để hệ điều hành không giết dịch vụ vì quá hạn startForegroundService.
    startInForeground("\u0110ang kh\u1edfi \u0111\u1ed9ng \u0111\u1ecbnh v\u1ecb\u2026");

    running = true;
    thread = new HandlerThread("hanhtrinh-gps");
    thread.start();
    h = new Handler(thread.getLooper());
    net = Executors.newSingleThreadExecutor();
    lm = (LocationManager) getSystemService(LOCATION_SERVICE);

    acquireWakeLock();
    registerSystemReceiver();
    Watchdog.schedule(this);

    // Dịch vụ chạy lại giữa ca sau một khoảng gián đoạn dài thì ghi sự kiện.
    long nowBoot = System.currentTimeMillis();
    long aliveAt = cfg.lastAliveAt();
    // Ticks write the alive mark every 5 s, so a gap over 90 s means tracking was down. Example: a
    // mark 4 min old records a 4 min gap.
    if (cfg.shiftActive() && aliveAt > 0L && (nowBoot - aliveAt) > 90_000L) {
      long gap = nowBoot - aliveAt;
      addEvent(nowBoot, "service_restarted",
        "\u0110\u1ecbnh v\u1ecb ch\u1ea1y l\u1ea1i sau " + fmtDuration(gap) + " gi\u00e1n \u0111o\u1ea1n (m\u00e1y t\u1eaft ngu\u1ed3n ho\u1eb7c app b\u1ecb h\u1ec7 \u0111i\u1ec1u h\u00e0nh \u0111\u00f3ng)");
    }
    Log.i(TAG, "Service created");
  }

  private static final String TAG = "HanhTrinhSvc";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Phải startForeground ngay ở đây — hệ điều hành chỉ cho một khoảng ngắn.
    startInForeground(lastNotifText.isEmpty() ? "\u0110ang kh\u1edfi \u0111\u1ed9ng \u0111\u1ecbnh v\u1ecb\u2026" : lastNotifText);

    // A null intent, as in a sticky restart by the system, has no action and goes on to the shift
    // check and ensureStarted.
    final String action = intent == null ? null : intent.getAction();

    if (ACTION_STOP.equals(action)) {
      String reason = intent.getStringExtra(EXTRA_REASON);
      // The intent is non-null here because the action matched.
      h.post(() -> beginStop(reason));
      return START_NOT_STICKY;
    }

    // Không có ca đang mở hoặc chưa đăng nhập thì dừng dịch vụ.
    if (!cfg.shiftActive() || !cfg.hasSession()) {
      Log.w(TAG, "Kh\u00f4ng c\u00f3 ca \u0111ang m\u1edf \u2014 d\u1eebng d\u1ecbch v\u1ee5");
      // Stops without beginStop, so there is no stop event or final upload when no shift is open.
      h.post(this::finish);
      return START_NOT_STICKY;
    }

    if (ACTION_REFRESH.equals(action)) {
      // Đẩy trạng thái mới ngay, đừng chờ đủ nhịp.
      h.post(() -> { lastHeartbeatAt = 0; lastFlushAt = 0; ensureStarted(); });
      return START_STICKY;
    }

    h.post(this::ensureStarted);
    return START_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Vuốt khỏi Recents khi ca còn mở: hẹn dậy lại sau 5 giây.
    if (cfg != null && cfg.shiftActive()) Watchdog.scheduleSoon(this, 5_000);
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    running = false;
    // Queued ticks and the 25 s finish fuse are dropped before teardown.
    if (h != null) h.removeCallbacksAndMessages(null);
    stopEngine();
    if (sysReceiver != null) {
      try { unregisterReceiver(sysReceiver); } catch (Exception ignored) {}
    }
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    if (thread != null) thread.quitSafely();
    if (net != null) net.shutdown();

    // Dịch vụ chết trong lúc ca còn mở → hẹn dậy.
    if (cfg != null && cfg.shiftActive()) Watchdog.scheduleSoon(this, 10_000);

    // Reset so snapshot() readers do not see the last running state once the service is gone.
    snapshot = new JSONObject();
    Log.i(TAG, "Service destroyed");
    super.onDestroy();
  }

  /**
   * Runs on the GPS thread and may run again on every start command. The checks come first so
   * startEngine sees current permission and GPS state. removeCallbacks before post keeps exactly
   * one tick chain pending.
   */
  private void ensureStarted() {
    if (stopping) return;
    readBattery(System.currentTimeMillis());
    checkGps(System.currentTimeMillis());
    checkPermission(System.currentTimeMillis());
    // Seeded so the still timer counts from the start. Left at 0, the first tick would see more
    // than 3 min without movement and drop to the slow interval.
    if (lastMoveAt == 0) {
      lastMoveAt = System.currentTimeMillis();
    }
    if (!engineOn && permOk && gpsEnabled) {
      startEngine();
    }
    lastHeartbeatAt = 0;
    h.removeCallbacks(tickRunnable);
    h.post(tickRunnable);
  }

  // ── Kết thúc ca ───────────────────────────────────────────────────────────────

  private void beginStop(String reason) {
    if (stopping) return;
    // Set first so tick, onFix, ensureStarted and a second beginStop all return early from here
    // on.
    stopping = true;
    h.removeCallbacks(tickRunnable);
    final long now = System.currentTimeMillis();

    // Ghi sự kiện kết thúc ca trước rồi mới tắt bộ định vị.
    String why = (reason != null && !reason.isEmpty()) ? reason : "K\u1ebft th\u00fac ca";
    store.addEvent(now, "tracking_stopped", why, cfg.vehicle());
    stopEngine();

    final JSONObject live = buildLive(now);
    try {
      live.put("trackingState", "offduty");
      live.put("offDutyAt", now);
      live.put("offDutyReason", why);
    } catch (Exception ignored) {}

    // Cầu chì: gửi không kịp trong 25 giây thì vẫn dừng dịch vụ — điểm chưa gửi vẫn nằm trong máy.
    h.postDelayed(this::finish, 25_000);

    // Lượt gửi cũ đang treo thì bỏ, mở luồng mạng mới cho lượt gửi cuối.
    if (netBusy.get()) {
      // A new executor lets the final status go up at once instead of queuing behind a hung run
      // (its flush still waits in flushAll for that run); the netGen bump makes that run's result
      // ignored.
      net.shutdownNow();
      net = Executors.newSingleThreadExecutor();
      netGen++;
    }
    net.execute(() -> {
      try {
        up.patchLive(live);  // trạng thái kết thúc ca gửi trước, kể cả khi không còn điểm nào để gửi
        flushAll();
      } catch (Exception e) {
        // Điểm chưa gửi vẫn nằm trong máy.
        Log.w(TAG, "G\u1eedi k\u1ebft th\u00fac ca l\u1ed7i (\u0111i\u1ec3m v\u1eabn n\u1eb1m trong m\u00e1y): " + e.getMessage());
      }
      // finish can run twice, from here and from the 25 s fuse. stopEngine nulls its handles, so
      // the second call does nothing there.
      h.post(this::finish);
    });
  }

  private void finish() {
    stopEngine();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      stopForeground(STOP_FOREGROUND_REMOVE);
    } else {
      stopForeground(true);
    }
    stopSelf();
  }

  // ── Sự kiện ───────────────────────────────────────────────────────────────────

  private void addEvent(long now, String type, String msg) {
    store.addEvent(now, type, msg, cfg.vehicle());
    // Có sự kiện mới thì gửi ngay ở nhịp kế tiếp.
    lastHeartbeatAt = 0;
    lastFlushAt = 0;
  }

  // ── Vòng tick chính (nhịp 5 giây) ─────────────────────────────────────────────

  private void tick() {
    if (stopping) return;
    final long now = System.currentTimeMillis();

    // Ca đã đóng thì dừng dịch vụ.
    if (!cfg.shiftActive()) { finish(); return; }

    // Ghi mốc còn sống; lần khởi động sau dùng nó để đo khoảng gián đoạn.
    cfg.markAlive(now);

    // Tự đóng ca nếu vượt quá số giờ tối đa.
    long started = cfg.shiftStartedAt();
    // The hours are multiplied by a long, so the product cannot overflow int. Example: 12 h gives
    // 43,200,000 ms.
    if (started > 0 && (now - started) > cfg.maxShiftHours() * 3_600_000L) {
      // The shift is ended and the watchdog cancelled before beginStop, so a start command
      // arriving during the final upload finds no open shift and does not restart tracking.
      cfg.endShift();
      Watchdog.cancel(this);  // ca hết thì bỏ lịch tự dậy
      beginStop("T\u1ef1 k\u1ebft th\u00fac sau " + cfg.maxShiftHours() + " gi\u1edd (qu\u00ean b\u1ea5m k\u1ebft th\u00fac ca)");
      return;
    }

    readBattery(now);
    checkGps(now);
    nagGpsOff(now);
    checkBatteryOpt(now);
    checkPermission(now);

    // WakeLock bị nhả thì giữ lại.
    if (wakeLock == null || !wakeLock.isHeld()) acquireWakeLock();

    // Không có vị trí 3 phút thì khởi động lại bộ định vị và đổi sang bộ còn lại.
    if (permOk && gpsEnabled) {
      if (!engineOn) {
        startEngine();
      } else if (now - Math.max(lastFixAt, engineStartedAt) > NO_FIX_RESTART_MS) {
        // The wait is measured from the later of the last fix and the engine start, so a freshly
        // restarted engine gets a full 3 min. Each restart flips preferFused, so Fused and
        // LocationManager take turns.
        Log.w(TAG, "Kh\u00f4ng c\u00f3 GPS 3 ph\u00fat \u2014 kh\u1edfi \u0111\u1ed9ng l\u1ea1i b\u1ed9 \u0111\u1ecbnh v\u1ecb");
        preferFused = !preferFused;
        restartEngine();
      }
    }

    // After 3 min without movement, fixes drop to one per 30 s; onFix restores 1 s when movement
    // resumes.
    if (moving && now - lastMoveAt > STILL_AFTER_MS) {
      moving = false;
      setFixInterval(FIX_STILL_MS);
    }

    boolean heartbeatDue = (now - lastHeartbeatAt) >= HEARTBEAT_MS;
    // While moving, live status goes out every 15 s but only when a fix newer than the last one
    // sent exists; otherwise it goes out once per 60 s heartbeat.
    boolean liveDue = heartbeatDue
      || (moving && lastFixAt > lastLiveFixAt
          && (now - lastLiveAt) >= LIVE_MOVING_MS);
    // Flushing needs both the 60 s period and the end of the backoff window.
    boolean flushDue = (now - lastFlushAt) >= FLUSH_MS && now >= flushBackoffUntil;

    if (liveDue || flushDue) {
      sync(now, liveDue, heartbeatDue, flushDue);
    }

    updateNotification(now);
    publishSnapshot(now);

    // Rescheduled only at the end, so an early return (stopping, shift closed, auto end) ends the
    // tick chain.
    h.postDelayed(tickRunnable, TICK_MS);
  }

  // ── Gửi lên máy chủ ───────────────────────────────────────────────────────────

  /** Lượt gửi treo quá {@link #NET_STUCK_MS} thì bỏ luồng đó và mở luồng mạng mới. */
  private boolean resetNetIfStuck(long now) {
    // shutdownNow only interrupts. A call that ignores interrupts keeps the old thread alive, and
    // its later result is ignored only because of the netGen bump.
    if (netBusy.get() && (now - netStartedAt) >= NET_STUCK_MS) {
      Log.w(TAG, "L\u01b0\u1ee3t g\u1eedi treo " + ((now - netStartedAt) / 1000) + " s \u2014 m\u1edf lu\u1ed3ng m\u1ea1ng m\u1edbi");
      net.shutdownNow();
      net = Executors.newSingleThreadExecutor();
      netGen++;
      netBusy.set(false);
      onSyncDone("M\u1ea1ng kh\u00f4ng ph\u1ea3n h\u1ed3i", false);
      return true;
    }
    return false;
  }

  private void sync(long now, boolean doLive, boolean doBeat, boolean doFlush) {
    // Đăng nhập đã hỏng thì chỉ thử lại sau AUTH_RETRY_MS.
    if (!authOk && (now - lastAuthFailAt) < AUTH_RETRY_MS) return;
    // After clearing a stuck run this tick only reports the failure. A later tick may start a
    // fresh run on the new executor, subject to the backoff that onSyncDone just set.
    if (resetNetIfStuck(now)) return;
    // Only one upload runs at a time. A tick that finds one in flight skips, and since the
    // timestamps below are left alone, the same work is still due on the next tick.
    if (!netBusy.compareAndSet(false, true)) return;

    netStartedAt = now;
    final int gen = netGen;
    final JSONObject live = doLive ? buildLive(now) : null;
    // The marks are set when the run starts, not when it succeeds, so a failing upload is not
    // retried on every 5 s tick; onSyncDone pulls lastHeartbeatAt back to retry sooner.
    if (doLive) { lastLiveAt = now; lastLiveFixAt = lastFixAt; }
    if (doBeat) lastHeartbeatAt = now;
    if (doFlush) lastFlushAt = now;

    net.execute(() -> {
      String err = null;
      boolean authFail = false;
      try {
        if (live != null) up.patchLive(live);
        if (doFlush) flushAll();
      } catch (Uploader.AuthBrokenException e) {
        err = "Phi\u00ean \u0111\u0103ng nh\u1eadp h\u1ebft h\u1ea1n: " + e.getMessage();
        authFail = true;
      } catch (Exception e) {
        err = e.getClass().getSimpleName() + ": " + e.getMessage();
      }
      // A run whose executor was replaced (netGen bumped by resetNetIfStuck or beginStop) returns
      // here without reporting and without touching netBusy, so it cannot clear a flag that a
      // newer run may already hold.
      if (gen != netGen) return;  // lượt gửi này đã bị thay bằng luồng mới
      final String finalErr = err;
      final boolean finalAuthFail = authFail;
      // netGen is checked again on the GPS thread because the executor can be replaced between
      // this post and its running; the bump and onSyncDone both run on h, so this second check
      // sees a settled value.
      h.post(() -> { if (gen == netGen) onSyncDone(finalErr, finalAuthFail); });
      netBusy.set(false);
    });
  }

  /**
   * Runs on the GPS thread. Success clears the backoff and, after an auth failure, lifts the auth
   * alert. An auth failure leaves the backoff alone, and sync then waits AUTH_RETRY_MS (10 min).
   * Other failures delay flushing by 30 s << min(failures, 4), capped at 5 min: 30, 60, 120, 240,
   * then 300 s. The shift cap also keeps the value from overflowing as failures grow. The
   * heartbeat is set back so it falls due 30 s later (60 − 30).
   */
  private void onSyncDone(String err, boolean authFail) {
    long now = System.currentTimeMillis();
    if (err == null) {
      lastUploadOkAt = now;
      lastUploadError = "";
      flushFailures = 0;
      flushBackoffUntil = 0;
      if (!authOk) {
        authOk = true;
        cancelAlert(ALERT_AUTH);
        lastHeartbeatAt = 0;  // báo trạng thái ngay cho máy quản lý
      }
      return;
    }
    Log.w(TAG, "G\u1eedi l\u1ed7i: " + err);
    lastUploadError = err;
    if (authFail) {
      // Alerts only on the change from ok to failed, so repeated failures every 10 min do not
      // vibrate again.
      if (authOk) {
        showAlert(ALERT_AUTH, "C\u1ea7n \u0111\u0103ng nh\u1eadp l\u1ea1i",
          "M\u1edf app B\u1ea3o v\u1ec7 Kon Tum \u0111\u1ec3 \u0111\u0103ng nh\u1eadp l\u1ea1i. V\u1ecb tr\u00ed v\u1eabn \u0111ang \u0111\u01b0\u1ee3c l\u01b0u trong m\u00e1y.");
      }
      authOk = false;
      lastAuthFailAt = now;
      return;
    }
    // Lùi lũy tiến: 30 giây, gấp đôi mỗi lần lỗi, tối đa 5 phút.
    flushBackoffUntil = now + Math.min(5 * 60_000L,
      30_000L << Math.min(flushFailures++, 4));

    // Thử gửi lại trạng thái sau 30 giây.
    lastHeartbeatAt = now - HEARTBEAT_MS + 30_000;
  }

  /** Gửi dồn điểm và sự kiện trong máy theo từng lô, xóa khỏi máy sau khi gửi được.
   * Trả về số điểm đã gửi. */
  private synchronized int flushAll() throws Exception {
    // Runs on the network thread. A run left behind by resetNetIfStuck or beginStop may still be
    // committing; a newer run waits here for it rather than re-reading and re-sending the rows it
    // has not yet deleted. Each round sends up to 1500 points and 50 events in one commit
    // and deletes them only after the commit returns. If commit throws, the batch stays in the
    // store for the next flush. Example: 4000 pending points are sent as 1500, 1500 and 1000; the
    // short third round ends the loop.
    int points = 0;
    boolean wasOffline = false;

    // At most 40 × 1500 = 60,000 points per call, so one flush stays bounded.
    for (int round = 0; round < 40; round++) {
      List<TrackingStore.Ev> evs = store.events(BATCH_EVENTS);
      List<TrackingStore.Pt> tks = store.tracks(TRK_BATCH);
      if (evs.isEmpty() && tks.isEmpty()) break;

      long now = System.currentTimeMillis();
      JSONArray writes = new JSONArray();

      // gs_tracks: gom các điểm liền nhau cùng xe, mỗi doc tối đa TRK_PER_DOC điểm.
      int i = 0;
      // Consecutive points of the same vehicle share one doc of at most 150 points; a change of
      // vehicle or a full group starts a new doc. Example: 320 points of one vehicle give docs of
      // 150, 150 and 20.
      while (i < tks.size()) {
        String veh = tks.get(i).veh;
        int j = i;
        while (j < tks.size() && (j - i) < TRK_PER_DOC && eq(tks.get(j).veh, veh)) j++;
        List<TrackingStore.Pt> ptGroup = tks.subList(i, j);
        // Only the oldest point of each group is tested. Any group older than 3 min marks the
        // whole flush as a catch-up.
        if (now - ptGroup.get(0).ts > LATE_MS) wasOffline = true;
        writes.put(up.createWrite(Uploader.C_TRACKS, trackFields(ptGroup, now)));
        i = j;
      }
      // gs_events: mỗi sự kiện một doc.
      for (TrackingStore.Ev e : evs) writes.put(up.createWrite(Uploader.C_EVENTS, eventFields(e)));

      up.commit(writes);

      // Chỉ xóa khỏi máy sau khi gửi thành công.
      if (!evs.isEmpty()) store.deleteEventsUpTo(evs.get(evs.size() - 1).id);
      // Deleting up to the last id read is correct only if the store returns rows in ascending id
      // order.
      if (!tks.isEmpty()) store.deleteTracksUpTo(tks.get(tks.size() - 1).id);
      points += tks.size();

      // Lô đầy thì gửi tiếp ngay — không đợi nhịp sau.
      if (evs.size() < BATCH_EVENTS && tks.size() < TRK_BATCH) break;
    }

    // Sent after the loop, so pendingPoints counts what is left once this flush is done.
    if (wasOffline) {
      // Đã gửi bù điểm trễ: ghi mốc đồng bộ và số điểm còn chờ.
      up.patchLive(new JSONObject()
        .put("offlineSyncAt", System.currentTimeMillis())
        .put("pendingPoints", store.trackCount()));
    }
    return points;
  }

  /**
   * null and empty vehicle names count as the same vehicle.
   */
  private static boolean eq(String a, String b) {
    return (a == null ? "" : a).equals(b == null ? "" : b);
  }

  // ── Dựng dữ liệu ──────────────────────────────────────────────────────────────

  private JSONObject buildLive(long now) {
    JSONObject live = new JSONObject();
    try {
      live.put("uid", cfg.uid());
      live.put("name", cfg.name());
      live.put("kind", cfg.kind());
      live.put("unitId", cfg.unitId());
      live.put("unitName", cfg.unitName());
      live.put("vehicle", cfg.vehicle());
      live.put("vehicleId", cfg.vehicleId());
      live.put("source", "native");
      live.put("trackingState", "active");
      live.put("lostReason", "");

      // Thứ tự: thiếu quyền, GPS tắt, chưa có vị trí mới.
      String issue;
      // A missing permission hides GPS being off, and both hide a stale fix. 'permission' and
      // 'off' map to gpsStatus denied; 'searching' still counts as active.
      if (!permOk) issue = "permission";
      else if (!gpsEnabled) issue = "off";
      else if (lastFix == null || now - lastFixAt > MAX_FIX_AGE_MS) issue = "searching";
      else issue = "";
      live.put("gpsStatus", issue.equals("permission") || issue.equals("off") ? "denied" : "active");
      live.put("gpsIssue", issue);
      live.put("gpsEnabled", gpsEnabled);
      live.put("gpsOffWhy", gpsEnabled ? "" : gpsOffWhy);
      live.put("batteryOptOk", battOptOk);
      boolean powerSave = false;
      try { powerSave = ((PowerManager) getSystemService(POWER_SERVICE)).isPowerSaveMode(); } catch (Exception ignored) {}
      live.put("powerSave", powerSave);
      if (battery >= 0) live.put("battery", battery);
      live.put("charging", charging);
      live.put("moving", moving);
      live.put("engine", engine);
      live.put("appVersion", appVersion);
      live.put("device", Build.MANUFACTURER + " " + Build.MODEL);
      live.put("androidSdk", Build.VERSION.SDK_INT);
      live.put("pendingPoints", store.trackCount());
      live.put("authOk", authOk);
      live.put("shiftStartedAt", cfg.shiftStartedAt());
      live.put("shiftDistanceM", Math.round(cfg.shiftDistance()));
      live.put("lastHeartbeatAt", now);

      if (lastFix != null) {
        live.put("latitude", lastFix.getLatitude());
        live.put("longitude", lastFix.getLongitude());
        // Rounded to one decimal, e.g. 12.345 → 12.3. 999 marks a fix without accuracy.
        live.put("accuracy", lastFix.hasAccuracy() ? Math.round(lastFix.getAccuracy() * 10f) / 10.0 : 999.0);
        if (lastFix.hasSpeed()) live.put("speed", Math.round(lastFix.getSpeed() * 10f) / 10.0);
        if (lastFix.hasBearing()) live.put("heading", Math.round(lastFix.getBearing()));
        live.put("lastGpsUpdateAt", lastFixAt);
        // Clamped at 0 in case the wall clock moved back after the fix.
        live.put("fixAgeSec", Math.max(0, (now - lastFixAt) / 1000));
        live.put("mock", lastFixMock);
      }
    } catch (Exception e) {
      Log.w(TAG, "buildLive: " + e.getMessage());
    }
    return live;
  }

  /** doc {@code gs_tracks}: các mảng song song thời gian / vĩ độ / kinh độ / sai số / tốc độ. */
  private JSONObject trackFields(List<TrackingStore.Pt> pts, long now) throws Exception {
    // Parallel arrays: index k in t, lat, lng, acc and spd all describe the same point.
    // Coordinates are rounded to 7 decimals (about 1 cm), e.g. 14.350123456 → 14.3501235. Accuracy
    // is whole metres with 999 for unknown, and speed is rounded to 0.1 with −1 for unknown.
    JSONArray t = new JSONArray();
    JSONArray la = new JSONArray(), lo = new JSONArray(), ac = new JSONArray(), sp = new JSONArray();
    for (TrackingStore.Pt p : pts) {
      t.put(Uploader.fsInt(p.ts));
      la.put(Uploader.fsDouble(Math.round(p.lat * 1e7) / 1e7));
      lo.put(Uploader.fsDouble(Math.round(p.lng * 1e7) / 1e7));
      ac.put(Uploader.fsInt(p.acc >= 0 ? Math.round(p.acc) : 999L));
      sp.put(Uploader.fsDouble(p.spd >= 0 ? Math.round(p.spd * 10f) / 10.0 : -1.0));
    }
    // pts is never empty here: flushAll always builds groups with at least one point.
    TrackingStore.Pt first = pts.get(0);
    TrackingStore.Pt last = pts.get(pts.size() - 1);

    JSONObject f = new JSONObject();
    f.put("uid", Uploader.fsString(cfg.uid()));
    f.put("name", Uploader.fsString(cfg.name()));
    f.put("kind", Uploader.fsString(cfg.kind()));
    f.put("unitId", Uploader.fsString(cfg.unitId()));
    f.put("vehicle", Uploader.fsString(first.veh));
    // A doc that spans midnight carries the date of its first point.
    f.put("date", Uploader.fsString(Uploader.vnDate(first.ts)));
    f.put("start", Uploader.fsTime(first.ts));
    f.put("end", Uploader.fsTime(last.ts));
    f.put("n", Uploader.fsInt(pts.size()));
    f.put("t", arr(t));
    f.put("lat", arr(la));
    f.put("lng", arr(lo));
    f.put("acc", arr(ac));
    f.put("spd", arr(sp));
    // Lateness is judged by the newest point in the doc, while flushAll's catch-up flag uses the
    // oldest.
    f.put("syncedLate", Uploader.fsBool(now - last.ts > LATE_MS));
    f.put("source", Uploader.fsString("native"));
    return f;
  }

  private static JSONObject arr(JSONArray values) throws Exception {
    return new JSONObject().put("arrayValue", new JSONObject().put("values", values));
  }

  /** Khoảng cách góc có xét vòng tròn (359° và 1° cách nhau 2° chứ không phải 358°). */
  private static float angleDiff(float a, float b) {
    // The result is always in 0..180, and the modulo also handles inputs beyond 360. Example: 350
    // and 10 give 340, then 20.
    float d = Math.abs(a - b) % 360f;
    return d > 180f ? 360f - d : d;
  }

  private JSONObject eventFields(TrackingStore.Ev e) throws Exception {
    JSONObject f = new JSONObject();
    f.put("uid", Uploader.fsString(cfg.uid()));
    f.put("name", Uploader.fsString(cfg.name()));
    f.put("kind", Uploader.fsString(cfg.kind()));
    f.put("unitId", Uploader.fsString(cfg.unitId()));
    f.put("vehicle", Uploader.fsString(e.veh));
    f.put("eventType", Uploader.fsString(e.type));
    f.put("description", Uploader.fsString(e.msg));
    f.put("date", Uploader.fsString(Uploader.vnDate(e.ts)));
    f.put("localTimestamp", Uploader.fsString(Uploader.iso(e.ts)));
    f.put("source", Uploader.fsString("native"));
    f.put("timestamp", Uploader.fsTime(e.ts));
    return f;
  }

  // ── Bộ định vị (Fused + GPS thuần, tự đổi khi cái này câm) ────────────────────

  private boolean engineOn = false;

  /**
   * Runs on the GPS thread. Callbacks are delivered on its looper, so onFix runs there too. Fused
   * is tried only when preferred and Play services report SUCCESS; any other failure falls through
   * to LocationManager.
   */
  private void startEngine() {
    if (!hasFine()) { permOk = false; return; }
    engineStartedAt = System.currentTimeMillis();

    if (preferFused && playServicesOk()) {
      try {
        if (fused == null) fused = LocationServices.getFusedLocationProviderClient(this);
        // The minimum interval is half the fix interval but never below 1 s: moving 1000 → 1000,
        // still 30000 → 15000. A distance of 0 keeps updates coming while standing still.
        LocationRequest req = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, fixInterval)
          .setMinUpdateIntervalMillis(Math.max(1000, fixInterval / 2))
          .setMinUpdateDistanceMeters(0f)
          .setWaitForAccurateLocation(false)
          .setMaxUpdateDelayMillis(0)
          .build();
        fusedCb = new LocationCallback() {
          @Override public void onLocationResult(LocationResult r) {
            for (Location loc : r.getLocations()) onFix(loc);
          }
        };
        fused.requestLocationUpdates(req, fusedCb, thread.getLooper());
        engine = "fused";
        engineOn = true;
        Log.i(TAG, "\u0110\u1ecbnh v\u1ecb: Fused, " + fixInterval + " ms");
        return;
      } catch (SecurityException se) {
        permOk = false;
        return;
      } catch (Exception e) {
        Log.w(TAG, "Fused l\u1ed7i, chuy\u1ec3n GPS thu\u1ea7n: " + e.getMessage());
      }
    }

    // GPS thuần — dùng khi không có dịch vụ Google hoặc Fused lỗi.
    try {
      lmListener = new LocationListener() {
        @Override public void onLocationChanged(Location l) { onFix(l); }
        @Override public void onStatusChanged(String p, int s, Bundle e) {}
        @Override public void onProviderEnabled(String p) {}
        @Override public void onProviderDisabled(String p) {}
      };
      // A provider is requested only if it is enabled at this moment. engineOn is set even when
      // neither is, and tick's 3 min no-fix check then restarts the engine.
      if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, fixInterval, 0f, lmListener, thread.getLooper());
      }
      if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, fixInterval, 0f, lmListener, thread.getLooper());
      }
      engine = "lm";
      engineOn = true;
      Log.i(TAG, "\u0110\u1ecbnh v\u1ecb: LocationManager, " + fixInterval + " ms");
    } catch (SecurityException se) {
      permOk = false;
    } catch (Exception e) {
      Log.e(TAG, "Không khởi động được định vị: " + e.getMessage());
    }
  }

  /**
   * Can be called repeatedly: handles are nulled and removal errors are ignored. The fused client
   * and the engine name are kept.
   */
  private void stopEngine() {
    if (fused != null && fusedCb != null) {
      try { fused.removeLocationUpdates(fusedCb); } catch (Exception ignored) {}
    }
    fusedCb = null;
    if (lm != null && lmListener != null) {
      try { lm.removeUpdates(lmListener); } catch (Exception ignored) {}
    }
    lmListener = null;
    engineOn = false;
  }

  private void restartEngine() {
    stopEngine();
    if (permOk && gpsEnabled) startEngine();
  }

  /**
   * The same value does nothing, so no restart happens. A new value restarts a running engine to
   * apply it.
   */
  private void setFixInterval(long ms) {
    if (fixInterval == ms) return;
    fixInterval = ms;
    if (engineOn) restartEngine();
  }

  /** Xử lý một vị trí mới: cập nhật trạng thái di chuyển, ghi điểm hành trình, cộng quãng đường ca. */
  private void onFix(Location loc) {
    // Age comes from elapsed realtime when available, so a wrong wall clock does not drop fixes.
    // Fixes over 120 s old are dropped before any state changes.
    if (stopping || loc == null) return;
    long now = System.currentTimeMillis();
    long ageMs = fixAgeMs(loc, now);
    if (ageMs > MAX_FIX_AGE_MS) return;  // bỏ vị trí quá cũ

    boolean mock = isMock(loc);
    lastFix = loc;
    // lastFixAt is the fix time on the wall clock, with negative ages treated as 0. Example: a fix
    // 4 s old at time T gives T − 4000.
    lastFixAt = now - Math.max(0, ageMs);
    lastFixMock = mock;

    // Reported once per service run, because mockReported is never reset.
    if (mock && !mockReported) {
      mockReported = true;
      addEvent(now, "mock_location", "Ph\u00e1t hi\u1ec7n v\u1ecb tr\u00ed gi\u1ea3 l\u1eadp (\u1ee9ng d\u1ee5ng gi\u1ea3 GPS) tr\u00ean m\u00e1y");
    }

    // Missing accuracy counts as 50 m. Movement means a jump beyond max(25 m, accuracy), or a
    // speed over 1.5 m/s with accuracy within 30 m. Example: at 40 m accuracy the fix must be more
    // than 40 m from the anchor. The anchor moves only on movement, so slow drift under the radius
    // never counts.
    float acc = loc.hasAccuracy() ? loc.getAccuracy() : 50f;
    if (anchor == null) {
      anchor = loc;
      lastMoveAt = now;
    } else if (anchor.distanceTo(loc) > Math.max(MOVE_RADIUS_M, acc)
        || (loc.hasSpeed() && loc.getSpeed() > 1.5f && acc <= 30f)) {
      anchor = loc;
      lastMoveAt = now;
      // Going back to moving restores the 1 s interval and sends a heartbeat on the next tick.
      if (!moving) {
        moving = true;
        setFixInterval(FIX_MOVING_MS);
        lastHeartbeatAt = 0;
      }
    }

    // Fixes worse than 100 m never enter the track, but they still update lastFix and movement.
    if (acc <= TRACK_MAX_ACC_M) {
      if (lastTrk == null) {
        acceptFixForTrack(loc, acc);
      } else {
        // dt compares fix times, not arrival times.
        long dt = lastFixAt - lastTrkAt;
        float dist = lastTrk.distanceTo(loc);
        // Đổi hướng rõ khi đang chạy thì ghi điểm để giữ khúc cua.
        boolean turn = moving && loc.hasBearing() && lastTrk.hasBearing()
          && loc.hasSpeed() && loc.getSpeed() > 1.0f
          && angleDiff(loc.getBearing(), lastTrk.getBearing()) > TRK_TURN_DEG
          && dist >= 1.5f;
        // Ngưỡng khoảng cách theo sai số: đang chạy tối đa 15 m, đứng yên ít nhất 10 m.
        float minDist = moving ? Math.max(TRK_MIN_DIST_M, Math.min(acc * 0.5f, 15f)) : Math.max(10f, acc);
        // Kept if (at least 0.9 s since the last kept point and (far enough or a turn)), or after
        // 60 s in any case. Examples of minDist: moving at 10 m accuracy gives max(3, 5) = 5 m; at
        // 40 m it gives 15 m; still at 6 m it gives 10 m; at 25 m it gives 25 m.
        if (dt >= TRK_MIN_GAP_MS && (dist >= minDist || turn) || dt >= TRK_KEEPALIVE_MS) {
          acceptFixForTrack(loc, acc);
        }
      }
    }

    // Read once into a local because another thread may clear the volatile field between the check
    // and the call. Errors thrown by the listener are swallowed.
    Listener l = listener;
    if (l != null) {
      try {
        JSONObject p = new JSONObject();
        p.put("latitude", loc.getLatitude());
        p.put("longitude", loc.getLongitude());
        p.put("accuracy", acc);
        if (loc.hasSpeed()) p.put("speed", loc.getSpeed());
        if (loc.hasBearing()) p.put("heading", loc.getBearing());
        p.put("timestamp", lastFixAt);
        p.put("moving", moving);
        p.put("mock", mock);
        l.onLocation(p);
      } catch (Exception ignored) {}
    }

    // Lần đầu có vị trí thì đẩy lên ngay, khỏi chờ nhịp 60 giây.
    if (lastLiveFixAt == 0) {
      // This repeats on every fix until a live send has started and set lastLiveFixAt.
      // removeCallbacks keeps a single tick chain.
      lastHeartbeatAt = 0;
      h.removeCallbacks(tickRunnable);
      h.post(tickRunnable);
    }
  }

  /** Ghi điểm hành trình; điểm đủ chính xác khi đang chạy thì cộng vào quãng đường ca. */
  private void acceptFixForTrack(Location loc, float acc) {
    // shiftDist is loaded from config on first use, so a restarted service continues the stored
    // total. Only fixes within 30 m accuracy move the distance base, and a step is added only
    // while moving.
    store.addTrack(loc, lastFixAt, cfg.vehicle());
    lastTrk = loc;
    lastTrkAt = lastFixAt;
    if (shiftDist < 0f) shiftDist = cfg.shiftDistance();
    if (acc <= 30f) {
      if (lastDistPt != null && moving) {
        float step = lastDistPt.distanceTo(loc);
        // A step of 2 km or more is not added, but lastDistPt still moves to that point.
        if (step < 2000f) {
          shiftDist += step;
          cfg.setShiftDistance(shiftDist);
        }
      }
      lastDistPt = loc;
    }
  }

  /** GPS vẫn tắt thì nhắc lại mỗi {@link #GPS_NAG_MS}. */
  private void nagGpsOff(long now) {
    // gpsOffSince 0 means GPS has not been seen off in this run. The minutes shown are at least 1.
    if (gpsEnabled || gpsOffSince == 0 || (now - lastGpsNagAt) < GPS_NAG_MS) return;
    lastGpsNagAt = now;
    long mins = Math.max(1, (now - gpsOffSince) / 60_000);
    showAlert(ALERT_GPS, "GPS vẫn đang TẮT — " + mins + " phút",
      "Bật lại Vị trí ngay: kéo thanh thông báo xuống, bấm Vị trí. Máy sẽ nhắc mỗi 2 phút.");
  }

  /** Đoán lý do GPS bị tắt từ chế độ máy bay, tiết kiệm pin và trạng thái màn hình. */
  private String gpsOffContext() {
    // If the calls fail, the defaults mean screen on with no saver and no airplane mode. The
    // reason is chosen in this order: airplane, saver, screen on, screen off.
    boolean airplane = false, interactive = true, saver = false;
    try {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm != null) { interactive = pm.isInteractive(); saver = pm.isPowerSaveMode(); }
    } catch (Exception ignored) {}
    try {
      airplane = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    } catch (Exception ignored) {}
    readBattery(System.currentTimeMillis());

    String why;
    if (airplane) why = "b\u1eadt Ch\u1ebf \u0111\u1ed9 m\u00e1y bay";
    else if (saver) why = "\u0111ang b\u1eadt Ti\u1ebft ki\u1ec7m pin";
    else if (interactive) why = "nghi t\u1eaft tay (m\u00e0n h\u00ecnh \u0111ang m\u1edf)";
    else why = "m\u00e1y t\u1ef1 t\u1eaft khi m\u00e0n h\u00ecnh t\u1eaft";

    StringBuilder sb = new StringBuilder(why);
    sb.append(" \u00b7 m\u00e0n h\u00ecnh ").append(interactive ? "m\u1edf" : "t\u1eaft");
    // With airplane mode and saver both on, saver is added as a suffix; when saver is the reason
    // it is not repeated.
    if (saver && !why.startsWith("\u0111ang b\u1eadt Ti\u1ebft ki\u1ec7m")) sb.append(" \u00b7 Ti\u1ebft ki\u1ec7m pin");
    if (battery >= 0) sb.append(" \u00b7 pin ").append(battery).append("%").append(charging ? " (\u0111ang s\u1ea1c)" : "");
    return sb.toString();
  }

  /** Kiểm tra định kỳ app có bị tối ưu pin hoặc bị giới hạn chạy nền không. */
  private void checkBatteryOpt(long now) {
    // Checked at most every 5 min, with an event and alert only on change. battOptOk starts true,
    // so a restricted app is reported on the first check. There is no optimization check before M
    // and no background check before P.
    if (now - lastBattOptCheckAt < BATT_OPT_CHECK_MS) return;
    lastBattOptCheckAt = now;
    boolean ok = true;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) ok = pm.isIgnoringBatteryOptimizations(getPackageName());
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null && am.isBackgroundRestricted()) ok = false;
      }
    } catch (Exception ignored) {}
    if (ok == battOptOk) return;
    battOptOk = ok;
    if (!ok) {
      addEvent(now, "battery_restricted",
        "App b\u1ecb gi\u1edbi h\u1ea1n pin gi\u1eefa ca \u2014 m\u00e1y c\u00f3 th\u1ec3 t\u1ef1 \u0111\u00f3ng app (" + Build.MANUFACTURER + ")");
      showAlert(ALERT_BATT_OPT, "App b\u1ecb gi\u1edbi h\u1ea1n pin!",
        "M\u00e1y v\u1eeba \u0111\u1eb7t l\u1ea1i t\u1ed1i \u01b0u pin cho B\u1ea3o v\u1ec7 Kon Tum \u2014 t\u1eaft m\u00e0n h\u00ecnh c\u00f3 th\u1ec3 m\u1ea5t v\u1ecb tr\u00ed. B\u1ea5m v\u00e0o \u0111\u00e2y, ch\u1ecdn \"Ki\u1ec3m tra m\u00e1y\".");
    } else {
      addEvent(now, "battery_ok", "Pin: \u0111\u00e3 b\u1ecf gi\u1edbi h\u1ea1n cho app");
      cancelAlert(ALERT_BATT_OPT);
    }
  }

  /** GPS bật/tắt: ghi sự kiện, cảnh báo và bật/tắt bộ định vị theo. */
  private void checkGps(long now) {
    // Only the GPS provider decides the state, and a throwing check counts as on. The state starts
    // as on, so GPS that is already off is reported on the first check. Setting lastGpsNagAt
    // delays the first repeat reminder by 2 min.
    boolean on;
    try { on = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception e) { on = true; }
    if (on == gpsEnabled) return;
    gpsEnabled = on;
    if (!on) {
      gpsOffSince = now;
      lastGpsNagAt = now;
      gpsOffWhy = gpsOffContext();
      addEvent(now, "denied", "GPS b\u1ecb t\u1eaft tr\u00ean \u0111i\u1ec7n tho\u1ea1i \u2014 " + gpsOffWhy);
      showAlert(ALERT_GPS, "GPS đã bị tắt!",
        "Bật lại định vị ngay. Người quản lý đã được báo về sự kiện này.");
      stopEngine();
    } else {
      gpsOffSince = 0;
      gpsOffWhy = "";
      addEvent(now, "enabled", "GPS \u0111\u00e3 \u0111\u01b0\u1ee3c b\u1eadt l\u1ea1i");
      cancelAlert(ALERT_GPS);
      restartEngine();
    }
    lastHeartbeatAt = 0;   // gửi trạng thái lên ngay
  }

  private void checkPermission(long now) {
    // Acts only on a change from the last known state, which starts as granted.
    boolean on = hasFine();
    if (on == permOk) return;
    permOk = on;
    if (!on) {
      addEvent(now, "denied", "Quy\u1ec1n v\u1ecb tr\u00ed c\u1ee7a app b\u1ecb thu h\u1ed3i");
      showAlert(ALERT_PERM, "Mất quyền vị trí",
        "Mở app Bảo vệ Kon Tum để cấp lại quyền vị trí.");
      stopEngine();
    } else {
      cancelAlert(ALERT_PERM);
      restartEngine();
    }
    lastHeartbeatAt = 0;
  }

  /**
   * Reading the sticky battery broadcast with a null receiver returns the last one without
   * registering. Level is scaled to percent: 45 of 50 gives 90.
   */
  private void readBattery(long now) {
    try {
      Intent b = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (b == null) return;  // giữ số cũ
      int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
      if (level >= 0 && scale > 0) battery = Math.round(level * 100f / scale);
      int status = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      charging = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        || status == BatteryManager.BATTERY_STATUS_CHARGING
        || status == BatteryManager.BATTERY_STATUS_FULL;
    } catch (Exception e) { return; }
    // Alerts once at 15% or less while not charging. It rearms only when charging or above 20%, so
    // hovering near 15% does not alert again.
    if (battery >= 0 && battery <= LOW_BATTERY && !charging && !lowBatteryReported) {
      lowBatteryReported = true;
      addEvent(now, "battery_low", "Pin y\u1ebfu " + battery + "%");
      showAlert(ALERT_BATTERY, "Pin yếu " + battery + "%", "Cắm sạc để định vị không bị gián đoạn.");
    }
    if (charging || battery > LOW_BATTERY + 5) {
      if (lowBatteryReported) cancelAlert(ALERT_BATTERY);
      lowBatteryReported = false;
    }
  }

  // ── Phát sóng hệ thống ────────────────────────────────────────────────────────

  private void registerSystemReceiver() {
    // onReceive runs on the main thread. GPS and battery work is posted to h, while shutdown is
    // handled inline and holds the broadcast for up to 4 s.
    sysReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        String a = intent.getAction();
        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(a)) {
          h.post(() -> checkGps(System.currentTimeMillis()));
        } else if (Intent.ACTION_SHUTDOWN.equals(a)) {
          onShutdown();
        } else {
          // Cắm/rút sạc: đọc pin rồi gửi trạng thái ngay.
          h.post(() -> { readBattery(System.currentTimeMillis()); lastHeartbeatAt = 0; });
        }
      }
    };
    IntentFilter f = new IntentFilter();
    f.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
    f.addAction(Intent.ACTION_SHUTDOWN);
    f.addAction(Intent.ACTION_POWER_CONNECTED);
    f.addAction(Intent.ACTION_POWER_DISCONNECTED);
    // From Tiramisu a runtime receiver must declare its export state; these system broadcasts
    // still reach a not-exported receiver.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(sysReceiver, f, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(sysReceiver, f);
    }
  }

  /** Tắt nguồn máy: ghi sự kiện + đẩy trạng thái shutdown, chờ tối đa 4 giây. */
  private void onShutdown() {
    // Runs on the main thread. The event is stored first so it survives even if the upload does
    // not finish, and it is sent with a later flush. join caps the wait at 4 s whatever the upload
    // does.
    final long now = System.currentTimeMillis();
    store.addEvent(now, "device_shutdown", "\u0110i\u1ec7n tho\u1ea1i b\u1ecb t\u1eaft ngu\u1ed3n", cfg.vehicle());
    try {
      final JSONObject live = buildLive(now);
      live.put("trackingState", "shutdown");
      live.put("shutdownAt", now);
      Thread t = new Thread(() -> {
        try { up.patchLive(live, 3000, 3000); } catch (Exception ignored) {}
      });
      t.start();
      t.join(4000);
    } catch (Exception ignored) {}
  }

  // ── Thông báo ─────────────────────────────────────────────────────────────────

  private boolean isDriver() {
    return "taixe".equals(cfg.kind());
  }

  private void createChannels() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm == null) return;
    // Channel settings are fixed once a channel exists, so changing importance here does not
    // affect devices that already have it.
    NotificationChannel t = new NotificationChannel(CH_TRACK, "\u0110ang ghi h\u00e0nh tr\u00ecnh",
      NotificationManager.IMPORTANCE_LOW);
    t.setDescription("Hi\u1ec7n khi B\u1ea3o v\u1ec7 Kon Tum \u0111ang ghi nh\u1eadn v\u1ecb tr\u00ed trong ca");
    t.setShowBadge(false);
    nm.createNotificationChannel(t);

    NotificationChannel a = new NotificationChannel(CH_ALERT, "C\u1ea3nh b\u00e1o trong ca",
      NotificationManager.IMPORTANCE_HIGH);
    a.setDescription("GPS b\u1ecb t\u1eaft, pin y\u1ebfu, c\u1ea7n \u0111\u0103ng nh\u1eadp l\u1ea1i");
    a.enableVibration(true);
    a.setVibrationPattern(new long[]{0, 500, 200, 500});
    nm.createNotificationChannel(a);
  }

  private PendingIntent openAppIntent() {
    Intent i = new Intent(this, MainActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getActivity(this, 0, i, flags);
  }

  private Notification buildNotification(String text) {
    String title = cfg == null ? "B\u1ea3o v\u1ec7 Kon Tum"
      : isDriver()
        ? "B\u1ea3o v\u1ec7 Kon Tum \u00b7 \u0111ang ghi h\u00e0nh tr\u00ecnh" + (cfg.vehicle().isEmpty() ? "" : " \u00b7 " + cfg.vehicle())
        : "B\u1ea3o v\u1ec7 Kon Tum \u00b7 ca tr\u1ef1c \u0111ang ghi nh\u1eadn";
    return new NotificationCompat.Builder(this, CH_TRACK)
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle(title)
      .setContentText(text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setContentIntent(openAppIntent())
      .build();
  }

  /**
   * Called in onCreate and on every start command. From Q the location type must be declared so
   * location keeps arriving in the foreground. Failures are only logged.
   */
  private void startInForeground(String text) {
    try {
      Notification n = buildNotification(text);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(NOTIF_ID, n);
      }
    } catch (Exception e) {
      Log.e(TAG, "startForeground l\u1ed7i: " + e.getMessage());
    }
  }

  private void updateNotification(long now) {
    String text;
    if (!permOk) {
      text = "Thi\u1ebfu quy\u1ec1n v\u1ecb tr\u00ed \u2014 m\u1edf app \u0111\u1ec3 c\u1ea5p l\u1ea1i";
    } else if (!gpsEnabled) {
      text = "GPS \u0111ang T\u1eaeT \u2014 b\u1eadt l\u1ea1i \u0111\u1ecbnh v\u1ecb ngay";
    } else if (lastFix == null || now - lastFixAt > MAX_FIX_AGE_MS) {
      text = "\u0110ang t\u00ecm t\u00edn hi\u1ec7u GPS\u2026";
    } else {
      text = "V\u1ecb tr\u00ed l\u00fac " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(lastFixAt))
        + " \u00b7 \u00b1" + Math.round(lastFix.getAccuracy()) + " m";
      if (battery >= 0) text += " \u00b7 Pin " + battery + "%";
    }
    if (!authOk) {
      text = "C\u1ea7n m\u1edf app \u0111\u0103ng nh\u1eadp l\u1ea1i · " + text;
    } else if (!lastUploadError.isEmpty()) {
      long pending = store.trackCount();
      if (pending > 0) text += " · m\u1ea5t m\u1ea1ng, l\u01b0u t\u1ea1m " + pending + " \u0111i\u1ec3m";
    }

    String titleKey = cfg.kind() + "|" + cfg.vehicle();
    // lastNotifText is also reused by onStartCommand, so a restart keeps the current text. Nothing
    // is posted unless the text or title inputs changed.
    if (text.equals(lastNotifText) && titleKey.equals(lastNotifTitleKey)) return;
    lastNotifText = text;
    lastNotifTitleKey = titleKey;
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm != null) nm.notify(NOTIF_ID, buildNotification(text));
    } catch (Exception ignored) {}
  }

  /**
   * Each alert kind has its own id, so a new alert of the same kind replaces the old one instead
   * of stacking.
   */
  private void showAlert(int id, String title, String text) {
    try {
      Notification n = new NotificationCompat.Builder(this, CH_ALERT)
        .setSmallIcon(android.R.drawable.ic_dialog_alert)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setVibrate(new long[]{0, 500, 200, 500, 200, 500})
        .setAutoCancel(true)
        .setContentIntent(openAppIntent())
        .build();
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm != null) nm.notify(id, n);
    } catch (Exception ignored) {}  // thông báo lỗi thì GPS vẫn phải chạy
  }

  private void cancelAlert(int id) {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(id);
    } catch (Exception ignored) {}
  }

  // ── Ảnh chụp trạng thái — đọc thẳng, đừng hỏi luồng GPS ──────────────────────

  private void publishSnapshot(long now) {
    // Built fresh and published with one volatile write, so snapshot() readers never see a
    // half-filled object. It must not be changed after publishing.
    JSONObject s = new JSONObject();
    try {
      s.put("running", true);
      s.put("shiftActive", cfg.shiftActive());
      s.put("shiftStartedAt", cfg.shiftStartedAt());
      s.put("shiftDistanceM", Math.round(cfg.shiftDistance()));
      s.put("kind", cfg.kind());
      s.put("vehicle", cfg.vehicle());
      s.put("vehicleId", cfg.vehicleId());
      s.put("engine", engine);
      s.put("moving", moving);
      s.put("gpsEnabled", gpsEnabled);
      s.put("permissionOk", permOk);
      s.put("authOk", authOk);
      s.put("battery", battery);
      s.put("charging", charging);
      s.put("batteryOptOk", battOptOk);
      s.put("pendingPoints", store.trackCount());
      s.put("pendingEvents", store.eventCount());
      s.put("lastUploadOkAt", lastUploadOkAt);
      s.put("lastUploadError", lastUploadError);
      s.put("appVersion", appVersion);
      if (lastFix != null) {
        s.put("lastFixAt", lastFixAt);
        s.put("latitude", lastFix.getLatitude());
        s.put("longitude", lastFix.getLongitude());
        s.put("accuracy", lastFix.getAccuracy());
        if (lastFix.hasSpeed()) s.put("speed", lastFix.getSpeed());
        s.put("mock", lastFixMock);
      }
    } catch (Exception ignored) {}
    snapshot = s;
  }

  // ── Tiện ích ──────────────────────────────────────────────────────────────────

  private void acquireWakeLock() {
    // Not reference counted, so repeated acquires do not stack and one release in onDestroy frees
    // it. Tick reacquires it if the 26 h timeout lapses.
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    if (pm == null) return;
    if (wakeLock == null) {
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BaoVeKontum:shift");
      wakeLock.setReferenceCounted(false);
    }
    wakeLock.acquire(26 * 3_600_000L);  // giữ tối đa 26 giờ
  }

  private boolean hasFine() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED;
  }

  private boolean playServicesOk() {
    try {
      return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        == ConnectionResult.SUCCESS;
    } catch (Throwable t) { return false; }
  }

  /**
   * Can be negative if the fix time is ahead of now; onFix treats that as 0.
   */
  private static long fixAgeMs(Location loc, long now) {
    if (loc.getElapsedRealtimeNanos() > 0) {
      return (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000L;
    }
    return now - loc.getTime();
  }

  private static boolean isMock(Location loc) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return loc.isMock();
    return loc.isFromMockProvider();
  }

  private String readAppVersion() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (Exception e) { return ""; }
  }

  /**
   * Rounds down to whole minutes, at least 1. Example: 7,500,000 ms is 125 min, shown as 2 h 5
   * min; 30,000 ms shows as 1 min.
   */
  static String fmtDuration(long ms) {
    long min = Math.max(1, ms / 60_000);
    if (min < 60) return min + " ph\u00fat";
    return (min / 60) + " gi\u1edd " + (min % 60) + " ph\u00fat";
  }

  static JSONObject snapshot() { return snapshot; }

  @Override public IBinder onBind(Intent intent) { return null; }
}
