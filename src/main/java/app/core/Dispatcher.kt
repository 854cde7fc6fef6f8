/*
 * Dispatcher implements many unrelated callback, adapter and builder interfaces in one class, and
 * each instance carries an integer kind plus an untyped payload. Most methods cast the payload to
 * the one type they need, so a method only works on an instance whose payload has that type; a
 * mismatch fails with ClassCastException. The secondary constructors pair a kind with a matching
 * payload, and setFutureResult, invokeRemote, equals, hashCode and toString branch on kind. The
 * companion keeps one shared instance built from sign-in storage, plus an image-wrapping helper
 * used by both image acquire methods.
 */
package app.core

import common.ImageWrapper
import common.ImageCloser
import common.ImageSource
import common.CapturedImage
import common.ContentHolder
import common.CallbackRelay
import common.CameraEntry
import common.OutputSpec
import shared.CameraPresenceState
import shared.CameraListUpdater
import shared.ImageAvailableListener
import shared.ImageReaderHandle
import shared.PresenceObserver
import shared.TagSet
import futures.ChainedFuture
import futures.ListFutureState
import futures.ResultCallback
import imaging.ImageInfoAdapter
import metadata.FixedImageInfo
import logging.CameraLog
import recycler.ViewOffsetHelper
import recycler.LayoutManagerHost
import recycler.LayoutParamsHolder
import checks.StateChecks
import eventstore.EventDatabase
import eventstore.MetadataEntry
import eventstore.StoreFunction
import sync.GuardedTask
import concurrent.FutureCompleter
import concurrent.FutureResolver
import profiles.InstallCallback
import apiclient.ApiCallback
import remote.RemoteInvocation
import widgets.MenuItemHandler
import widgets.ToolbarMenuListener
import relays.MenuRelay
import appbar.ToolbarBar
import contentinfo.ContentBuilder
import contentinfo.ContentInfoHolder
import menubuilder.MenuCallback
import menubuilder.MenuModel
import flow.FlowReceiver
import flow.ValueFlow
import flowimpl.CheckedCollector
import compat.ContentInfoBridge
import reporting.ReportClient
import reporting.ReportService
import reports.ReportData
import remoteapi.ApiClient
import remoteapi.ApiFeatures
import remoteapi.ParcelCodec
import remoteapi.RemoteClient
import remoteapi.RemoteService
import remoteapi.ResultStub
import parcels.ParcelWriter
import tasks.ResultSink
import requests.RequestApi
import requests.RequestCallback
import requests.RequestClient
import requests.RequestData
import requests.RequestService

import android.content.ClipData
import android.content.Context
import android.database.Cursor
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.text.TextUtils
import android.util.Log
import android.util.Size
import android.view.ContentInfo
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.Window

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.D_2
import androidx.profileinstaller.ProfileInstallReceiver

import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity

import java.io.Serializable
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.coroutineContext

import okhttp3.Route

import org.json.JSONException

/**
 * Kind is fixed at construction while payload stays mutable, so the Context constructor can first
 * run with a null payload and then store the sign-in storage it loads.
 */
class Dispatcher(@JvmField val kind: Int, @JvmField var payload: Any?) :
    ResultCallback, GuardedTask, StoreFunction, PresenceObserver, ImageReaderHandle, ValueFlow, FutureResolver,
    InstallCallback, ViewOffsetHelper, ApiCallback,
    RemoteInvocation, MenuItemHandler, ToolbarMenuListener, ContentBuilder, MenuCallback {

    constructor(p0: SignInHubActivity) : this(13, p0)

    override fun onComplete(p0: Any?) { }

    /**
     * The refresh is triggered only while the presence state is still active; after deactivation,
     * errors from the source are dropped silently.
     */
    override fun onError(p0: Throwable) {
        val state = payload as CameraPresenceState
        if (state.isActive.get()) {
            CameraLog.warn("CameraPresencePrvdr", "Error from source camera presence observable. Triggering refresh.", p0)
            state.refreshTrigger?.trigger()
        }
    }

    /**
     * Returns false when the action menu view has no click listener. Otherwise the toolbar's own
     * check runs first, and only if it returns false is the item forwarded to the window callback
     * as an options-panel selection. The result is false if the toolbar has no menu listener.
     */
    override fun onMenuItemClick(menu: MenuModel?, item: MenuItem): Boolean {
        val clickListener =
            (payload as ActionMenuView).D
        if (clickListener == null) return false
        val relay = (clickListener as MenuRelay)
        val toolbar = relay.target as Toolbar
        return if (toolbar.J.a(item)) {
            true
        } else {
            val menuListener = toolbar.L
            menuListener?.let {
                ((it as Dispatcher).payload as ToolbarBar).toolbarHost.windowCallback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
            } ?: false
        }
    }

    override fun onMenuModeChange(menu: MenuModel) {
        (payload as ActionMenuView).y?.onMenuModeChange(menu)
    }

    /**
     * A failed future closes the image closer held as payload, so the image is released on failure
     * as well.
     */
    override fun onFailure(t: Throwable) { (payload as ImageCloser).close() }

    /**
     * The stored block runs with a CheckedCollector bound to the caller's coroutine context as its
     * receiver. The finally block releases it whether the block returns, throws or is cancelled.
     */
    override suspend fun collect(collector: FlowReceiver) {
        val safeCollector = CheckedCollector(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (payload as suspend FlowReceiver.() -> Unit).invoke(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    /**
     * For kind 10 the payload is a ChainedFuture, and for any other kind a ListFutureState. In
     * both branches the check requires completer to still be null, so the completer is stored only
     * once. The returned string only labels the future.
     */
    override fun setFutureResult(p0: FutureCompleter): Any? {
        return when (kind) {
            10 -> {
                val chainedFuture = payload as ChainedFuture
                StateChecks.checkState("The result can only set once!", chainedFuture.completer == null)
                chainedFuture.completer = p0
                "FutureChain[$chainedFuture]"
            }
            else -> {
                val listFutureState = payload as ListFutureState
                StateChecks.checkState("The result can only set once!", listFutureState.completer == null)
                listFutureState.completer = p0
                "ListFuture[$this]"
            }
        }
    }

    /**
     * The caller's listener is wrapped in a CallbackRelay that also receives this dispatcher
     * before it is registered on the underlying source with the given executor.
     */
    override fun addListener(callback: ImageAvailableListener, executor: Executor) {
        (payload as ImageSource).addListener(CallbackRelay(3, this, callback), executor)
    }

    override fun discard() { (payload as ImageSource).discard() }

    /**
     * Builds the platform ContentInfo from the stored builder and wraps it twice for the caller.
     */
    override fun buildContent(): ContentInfoHolder {
        return ContentInfoHolder(ContentHolder((payload as ContentInfo.Builder).build()))
    }

    /**
     * The binder call is made one way and the result set to null right after it is sent; no
     * reply parcel is read. The parcel is recycled even when transact throws.
     */
    override fun invokeRemote(p0: Any?, p1: Any?) {
        when (kind) {
            17 -> {
                val client = p0 as ReportClient
                val taskSource = p1 as ResultSink
                val service = client.q() as ReportService
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.descriptor)
                ParcelWriter.writeParcelable(parcel, payload as ReportData)
                try {
                    service.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
                } finally {
                    parcel.recycle()
                }
                taskSource.setResult(null)
            }
            // The RequestCallback holds the result sink, so the result comes back later through
            // that binder. Its binder is written ahead of the request data, and the parcel is
            // handed to the service with code 1.
            18 -> {
                val client = p0 as RequestClient
                val taskSource = p1 as ResultSink
                val callback = RequestCallback(taskSource, 0)
                val service = client.q() as RequestService
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.descriptor)
                ParcelWriter.writeBinder(parcel, callback)
                ParcelWriter.writeParcelable(parcel, payload as RequestData)
                service.submit(parcel, 1)
            }
            else -> {
                val taskSource = p1 as ResultSink
                val client = p0 as RemoteClient
                val apiClient = payload as ApiClient
                val callback = ResultStub(apiClient, taskSource, 0)
                val service = client.q() as RemoteService
                val features = ApiFeatures.current()
                val parcel = service.obtainParcel()
                parcel.writeStrongBinder(callback)
                parcel.writeString(apiClient.identifier)
                ParcelCodec.writeParcelable(parcel, features)
                service.send(parcel, 2)
            }
        }
    }

    override fun getParentLeft(): Int { return (payload as LayoutManagerHost).getLeftPadding() }

    /**
     * Gives the child's left edge including its left decoration inset and margin. For example,
     * left 40, inset 4 and margin 8 give 28.
     */
    override fun getLeftOffset(child: View): Int {
        val layoutParams = child.layoutParams as LayoutParamsHolder
        return child.left - layoutParams.decorInsets.left - layoutParams.leftMargin
    }

    override fun getChildAt(index: Int): View? { return (payload as LayoutManagerHost).getChildAt(index) }

    /**
     * Mirrors getLeftOffset outward. For example, right 200, inset 4 and margin 8 give 212.
     */
    override fun getRightOffset(child: View): Int {
        val layoutParams = child.layoutParams as LayoutParamsHolder
        return child.right + layoutParams.decorInsets.right + layoutParams.rightMargin
    }

    /**
     * For kind 2, two dispatchers are equal when their OutputSpec payloads are equal, which keeps
     * equals consistent with hashCode. Every other kind uses identity.
     */
    override fun equals(other: Any?): Boolean {
        return when (kind) {
            2 -> (payload as OutputSpec).equals((other as? Dispatcher)?.payload)
            else -> super.equals(other)
        }
    }

    /**
     * Returns the parent's right edge inside padding. For example, width 1080 with right padding
     * 16 gives 1064.
     */
    override fun getParentRight(): Int {
        val host = payload as LayoutManagerHost
        return host.width - host.getRightPadding()
    }

    /**
     * Maps the result code to its name, and any unlisted code gets an empty message. Codes 6, 7
     * and 8 are logged as errors with the passed throwable; all others go to the debug log. The
     * code is then stored on the receiver in every case.
     */
    override fun onInstallResult(p0: Int, p1: Serializable?) {
        val message = when (p0) {
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            8 -> "RESULT_PARSE_EXCEPTION"
            1 -> "RESULT_INSTALL_SUCCESS"
            7 -> "RESULT_IO_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            4 -> "RESULT_NOT_WRITABLE"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            else -> ""
        }
        if (p0 == 6 || p0 == 7 || p0 == 8) {
            Log.e("ProfileInstaller", message, p1 as Throwable?)
        } else {
            Log.d("ProfileInstaller", message)
        }
        (payload as ProfileInstallReceiver).setResultCode(p0)
    }

    override fun onDiagnosticCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Exits early when the presence state is inactive or has no camera factory. A null list is
     * treated as empty when the factory ids are updated.
     */
    override fun updateCameras(p0: Any?) {
        val presenceState = payload as CameraPresenceState
        if (!presenceState.isActive.get()) return
        val factory = presenceState.cameraFactory ?: return
        @Suppress("UNCHECKED_CAST")
        val cameras = p0 as List<CameraEntry>?
        try {
            factory.updateIds(cameras?.map { it.getId() } ?: emptyList())
        } catch (e: Exception) {
            CameraLog.warn("CameraPresencePrvdr", "CameraFactory failed to update. Triggering refresh.", e)
            presenceState.refreshTrigger?.trigger()
            return
        }
        // The presence list is rebuilt from the factory's ids, not from the incoming entries, with
        // one single-id entry per id.
        val newPresences = factory.getIds().map { id ->
            CameraEntry(arrayListOf(id), null)
        }
        val oldList = presenceState.presences.toList()
        // An unchanged list skips all listener updates and notifications.
        if (newPresences == oldList) return
        val oldSet = oldList.toSet()
        val newSet = newPresences.toSet()
        // Set differences give the change. For example, old [A, B] and new [B, C] give removed {A}
        // and added {C}.
        val removed = oldSet - newSet
        val added = newSet - oldSet
        // Records each updater that has already accepted the new ids, so that a later failure can
        // roll back only those.
        val appliedListeners = mutableListOf<CameraListUpdater>()
        val newUniqueIds = newPresences.map { it.getId() }
        try {
            // Removals go out before any updater sees the new ids, and additions only after the
            // new list is stored.
            removed.forEach { presenceState.removeCamera(it.getId()) }
            presenceState.cameraRepository?.let {
                CameraLog.debug("CameraPresencePrvdr", "Updating CameraRepository...")
                it.update(newUniqueIds)
                appliedListeners.add(it)
                CameraLog.debug("CameraPresencePrvdr", "CameraRepository updated successfully.")
            }
            if (presenceState.dependentListeners.isNotEmpty()) {
                CameraLog.debug("CameraPresencePrvdr", "Updating ${presenceState.dependentListeners.size} dependent listeners...")
                presenceState.dependentListeners.forEach { listener ->
                    listener.update(newUniqueIds)
                    appliedListeners.add(listener)
                }
            }
            // The new list is stored only after every updater succeeded; on failure the rollback
            // restores the old list.
            presenceState.presences = newPresences
            added.forEach { presenceState.addCamera(it.getId()) }
            presenceState.notifyChanged(added, removed)
        } catch (execution: Exception) {
            CameraLog.warn("CameraPresencePrvdr", "A core module failed to update. Rolling back changes.", execution)
            val oldUniqueIds = oldList.map { it.getId() }
            appliedListeners.asReversed().forEach { listener ->
                try {
                    listener.update(oldUniqueIds)
                } catch (rollback: Exception) {
                    CameraLog.warn("CameraPresencePrvdr", "Failed to rollback listener: $listener", rollback)
                }
            }
            removed.forEach { presenceState.addCamera(it.getId()) }
            added.forEach { presenceState.removeCamera(it.getId()) }
            presenceState.presences = oldList
        }
    }

    /**
     * Returns null when the source has no image; otherwise the image is wrapped through wrapImage.
     */
    override fun acquireLatestImage(): ImageWrapper? {
        return wrapImage((payload as ImageSource).acquireLatestImage())
    }

    /**
     * Groups rows by the long in column 0 and adds an entry from columns 1 and 2 to that key's
     * set, creating the set on first sight. The result is always null, and an empty cursor leaves
     * the map unchanged.
     */
    override fun apply(p0: Any?): Any? {
        val cursor = p0 as Cursor
        while (cursor.moveToNext()) {
            val key = cursor.getLong(0)
            @Suppress("UNCHECKED_CAST")
            val groups = payload as HashMap<Long, MutableSet<MetadataEntry>>
            val entries = groups.getOrPut(key) { HashSet() }
            entries.add(MetadataEntry(cursor.getString(1), cursor.getString(2)))
        }
        return null
    }

    override fun getHeight(): Int { return (payload as ImageSource).getHeight() }

    override fun getImageFormat(): Int { return (payload as ImageSource).getImageFormat() }

    override fun getMaxImages(): Int { return (payload as ImageSource).getMaxImages() }

    override fun getSurface(): Surface { return (payload as ImageSource).getSurface() }

    override fun getWidth(): Int { return (payload as ImageSource).getWidth() }

    /**
     * Must match equals: kind 2 hashes the OutputSpec, and other kinds use identity.
     */
    override fun hashCode(): Int {
        return when (kind) {
            2 -> (payload as OutputSpec).hashCode()
            else -> super.hashCode()
        }
    }

    /**
     * Same as acquireLatestImage, but it takes the next queued image.
     */
    override fun acquireNextImage(): ImageWrapper? {
        return wrapImage((payload as ImageSource).acquireNextImage())
    }

    override fun close() { (payload as ImageSource).close() }

    override fun setExtras(p0: Bundle) {
        ContentInfoBridge.setExtras(payload as ContentInfo.Builder, p0)
    }

    override fun setFlags(p0: Int) {
        ContentInfoBridge.setFlags(payload as ContentInfo.Builder, p0)
    }

    override fun setLinkUri(p0: Uri) {
        ContentInfoBridge.setLinkUri(payload as ContentInfo.Builder, p0)
    }

    /**
     * Kind 2 prints as its OutputSpec, so it reads the same as the spec it wraps.
     */
    override fun toString(): String {
        return when (kind) {
            2 -> (payload as OutputSpec).toString()
            else -> super.toString()
        }
    }

    /**
     * Locks this dispatcher, and removes from the set that the Int constructor creates for kind
     * 15.
     */
    @Synchronized
    fun remove(route: Route) {
        @Suppress("UNCHECKED_CAST")
        (payload as LinkedHashSet<Route>).remove(route)
    }

    /**
     * Takes both this dispatcher's monitor and the storage's own lock. The finally block releases
     * the storage lock even if clearing the preferences throws.
     */
    @Synchronized
    fun clearStorage() {
        val storage = payload as SignInStorage
        val lock = storage.lock
        lock.lock()
        try {
            storage.prefs.edit().clear().apply()
        } finally {
            lock.unlock()
        }
    }

    constructor(kind: Int, flag: Boolean) : this(kind, null)

    constructor(api: RequestApi, request: RequestData) : this(18, request)

    /**
     * Kind 3 holds its flag in an AtomicBoolean.
     */
    constructor(p0: Boolean) : this(3, AtomicBoolean(p0))

    /**
     * Runs with a null payload first, then stores the loaded storage and prepares it before any
     * value is read.
     */
    constructor(p0: Context) : this(0, null) {
        val storage = SignInStorage.getInstance(p0)
        payload = storage
        storage.prepare()

        val accountId = storage.getValue("defaultGoogleSignInAccount")
        // TextUtils.isEmpty is true for both null and empty, so the options lookup runs only when
        // a default account id is stored.
        if (!TextUtils.isEmpty(accountId)) {

            val options = storage.getValue(
                SignInStorage.keyFor("googleSignInOptions", accountId!!)
            )
            if (options != null) {
                try {
                    GoogleSignInOptions.b(options)
                } catch (e: JSONException) {
                    // stored options that fail to parse are ignored
                }
            }
        }
    }

    /**
     * Kind 15 gets a fresh LinkedHashSet, which remove(route) later uses; any other kind gets a
     * D_2.
     */
    constructor(p0: Int) : this(p0, null) {
        when (p0) {
            15 -> payload = LinkedHashSet<Any?>()
            else -> {
                payload = D_2()
            }
        }
    }

    /**
     * Kind 2 wraps an OutputSpec, which turns on the value-based equals, hashCode and toString.
     */
    constructor(size: Size, rect: Rect, rotation: Int) : this(2, OutputSpec(size, rect, rotation))

    constructor(block: suspend FlowReceiver.() -> Unit) : this(9, block)

    constructor(data: ClipData, source: Int) : this(26, ContentInfoBridge.newBuilder(data, source))

    /**
     * Deletes rows older than the configured age. For example, now 1,000,000 ms with age 100,000
     * deletes rows with timestamp_ms below 900,000. The delete is marked successful only if it
     * returns, and endTransaction still runs when it throws. The value returned is whatever delete
     * gives back.
     */
    override fun deleteOldEvents(): Any? {
        val eventDatabase = payload as EventDatabase
        val now = eventDatabase.wallClock.getTime()
        val maxAge = eventDatabase.config.eventCleanUpAgeMs
        val writableDatabase = eventDatabase.getDatabase()
        writableDatabase.beginTransaction()
        return try {
            val delete = writableDatabase.delete(
                "events",
                "timestamp_ms < ?",
                arrayOf((now - maxAge).toString())
            )
            writableDatabase.setTransactionSuccessful()
            delete
        } finally {
            writableDatabase.endTransaction()
        }
    }

    companion object {
        @JvmField
        var instance: Dispatcher? = null

        /**
         * Returns null for a null image. Otherwise the wrapper gets the image's width and height
         * as its size, the image's timestamp, empty tags and a null first field.
         */
        @JvmStatic
        fun wrapImage(source: CapturedImage?): ImageWrapper? {
            return source?.let {
                val emptyTags = TagSet.EMPTY
                ImageWrapper(
                    it,
                    Size(it.width, it.height),
                    ImageInfoAdapter(FixedImageInfo(null, emptyTags, it.getInfo().getTimestamp()))
                )
            }
        }

        /**
         * Synchronized, so concurrent first calls build one instance. It is built from the
         * application context, and later calls return the cached instance whatever context they
         * pass.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Dispatcher {
            val appContext = context.applicationContext
            return instance ?: Dispatcher(appContext).also {
                instance = it
            }
        }
    }
}
