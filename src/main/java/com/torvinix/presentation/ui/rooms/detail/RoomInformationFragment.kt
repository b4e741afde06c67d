/*
 * Shows a room's details: an info panel, a list of attributes and a horizontal strip of photos
 * with an add-photo tile in front. The MVI presenter subscribes to the intent observables, most of
 * them backed by relays, and pushes each new state back through render. Adding a photo runs in
 * steps: tap the add tile, check the camera permission, open TakePhotoDialogFragment, then
 * AddPhotoDialogFragment with the file path, whose answer feeds photoAdded. Adapters are built in
 * onAttach and attached to the recyclers in onViewCreated, so both exist before the first render.
 */
package com.torvinix.presentation.ui.rooms.detail

import android.Manifest.permission.CAMERA
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView.HORIZONTAL
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.room.RoomInformationRepositoryImpl
import com.torvinix.data.service.room.photo.PhotoRepositoryImpl
import com.torvinix.data.storage.database.repository.synchronization.FileProvider
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.domain.entity.common.AttributeElement
import com.torvinix.domain.entity.rooms.IssueExecutionShort
import com.torvinix.domain.entity.rooms.detail.RoomInformationViewState
import com.torvinix.domain.entity.rooms.detail.photo.AddPhoto
import com.torvinix.domain.entity.rooms.detail.photo.Photo
import com.torvinix.domain.entity.rooms.detail.photo.RoomPhoto
import com.torvinix.domain.repository.PhotoRepository
import com.torvinix.domain.repository.RoomInformationRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.doubleBack
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.uiDebounce
import com.torvinix.presentation.presention.rooms.description.RoomInformationPresenter
import com.torvinix.presentation.presention.rooms.description.RoomInformationView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.ui.base.TakePhotoDialogFragment
import com.torvinix.presentation.ui.common.AttributeAdapter
import com.torvinix.presentation.ui.rooms.PhotoScreenHolder
import com.torvinix.presentation.ui.rooms.detail.cce.CloseDialogFragment
import com.torvinix.presentation.utils.PhotoRecyclerDecoration
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import com.torvinix.presentation.utils.delegate.deletedItems
import com.torvinix.presentation.utils.delegate.pressedItems
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_room_information.*
import toothpick.Scope
import toothpick.config.Module

class RoomInformationFragment : MviBaseFragment<RoomInformationView, RoomInformationPresenter>(), RoomInformationView {

    companion object {
        /**
         * Dialog tags let the fragment manager find a dialog that is already showing. The two
         * request codes tell the permission callback apart from the return from the settings
         * screen.
         */
        const val CLOSE_DIALOG_TAG = "close dialog tag"
        const val CREATE_PHOTO_DIALOG_TAG = "create photo dialog tag"
        const val CAMERA_REQUEST_PERMISSION_CODE = 13666
        const val CAMERA_REQUEST_PERMISSION_SETTINGS_CODE = 11136
    }

    /**
     * Resolved lazily from the scope, so the lookup happens on first use and not at construction.
     */
    private val prefs: AppPrefsProvider by lazy { scope.getInstance(AppPrefsProvider::class.java) }
    private val photoScreenHolder: PhotoScreenHolder by lazy { scope.getInstance(PhotoScreenHolder::class.java) }
    /**
     * Set on every render by setInfo and read later by the photo viewer's name lambda, so the
     * viewer gets the latest name. Reading it before the first render throws.
     */
    private lateinit var roomName: String
    private lateinit var attributesAdapter: CompositeDelegateAdapter<AttributeElement<*>>
    private lateinit var photoAdapter: CompositeDelegateAdapter<Photo>
    /**
     * Carries every answer from the add-photo dialog, true or false. photoAdded passes on only the
     * true ones.
     */
    private val dialogResponseRelay = PublishRelay.create<Boolean>()
    private val deletePhotoRelay = PublishRelay.create<RoomPhoto>()
    private val closeAndChangePreoStatusRelay = PublishRelay.create<Unit>()
    /**
     * A PublishRelay keeps no value, so a resume is seen only if the presenter has already
     * subscribed when onResume fires.
     */
    private val resumeIntentRelay = PublishRelay.create<Unit>()

    @Inject
    lateinit var fileProvider: FileProvider

    /**
     * Carries the text a photo item reports when its preview can't be opened, so the presenter can
     * show it.
     */
    private val cantShowPreviewRelay = PublishRelay.create<String>()

    override val layoutRes = R.layout.fragment_room_information

    override fun createPresenter(): RoomInformationPresenter = scope.getInstance(RoomInformationPresenter::class.java)

    /**
     * Binds both repositories with singleton() on this fragment's scope, so the presenter and
     * everything else resolved here share one instance of each.
     */
    override fun installModules(scope: Scope) {
        scope.installModules(object : Module() {
            init {
                bind(RoomInformationRepository::class.java)
                    .to(RoomInformationRepositoryImpl::class.java)
                    .singleton()
                bind(PhotoRepository::class.java)
                    .to(PhotoRepositoryImpl::class.java)
                    .singleton()
            }
        })
    }

    /**
     * hide() exposes the relay as a plain Observable, so subscribers can read it but cannot push
     * values into it.
     */
    override fun deletePhotoIntent(): Observable<RoomPhoto> = deletePhotoRelay.hide()

    override fun notifyCantShowPreview(): Observable<String> = cantShowPreviewRelay.hide()

    override fun resumeIntent(): Observable<Unit> = resumeIntentRelay.hide()

    override fun onResume() {
        super.onResume()
        resumeIntentRelay.accept(Unit)
    }

    override fun closeAndSavePreo(): Observable<Unit> = closeAndChangePreoStatusRelay.hide()

    /**
     * The whole state is applied first. If it is marked closed, the fragment then leaves through
     * doubleBack.
     */
    override fun render(state: RoomInformationViewState) {
        renderAddIoData(state)
        setupExitButton(state.issueExecution, state.hasUnsavedChanges)
        setPhotos(state)
        setInfo(state)
        setAttributes(state)
        if (state.closed) doubleBack()
    }

    private fun setPhotos(state: RoomInformationViewState) {
        // AddPhoto always heads the list, but the count ignores it. With 3 photos the adapter
        // holds 4 items and the text shows 3.
        val adapterData = listOf(AddPhoto) + state.photos
        photoAdapter.replaceData(adapterData)
        roomPhotosCountTv.text = getString(R.string.photo_count_text, state.photos.size.toString())
    }

    private fun renderAddIoData(state: RoomInformationViewState) {
        addIoDataButton.visible = state.canAddIoData
    }

    private fun setInfo(state: RoomInformationViewState) {
        roomInfoPanel.setRoomInfo(state.roomInfo)
        roomName = state.roomInfo.name
    }

    private fun setAttributes(state: RoomInformationViewState) {
        attributesAdapter.replaceData(state.attributes)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Built in onAttach because onViewCreated hands these adapters to the recyclers. Their
        // action streams are bound here for the same reason.
        attributesAdapter = CompositeDelegateAdapter.Companion.Builder<AttributeElement<*>>()
            .add(AttributeAdapter())
            .build()

        photoAdapter = CompositeDelegateAdapter.Companion.Builder<Photo>()
            .add(
                RoomPhotoAdapter(
                    editMode = { true },
                    numberGenerator = { photoAdapter.itemCount - it },
                    onPhotoClick = { roomPhoto, text -> showPhoto(roomPhoto, text) }
                )
            )
            .add(AddPhotoAdapter())
            .build()

        // Only presses on the add tile start the camera flow. Presses on a room photo go through
        // onPhotoClick instead.
        photoAdapter.actions
            .pressedItems<Photo>()
            .ofType(AddPhoto::class.java)
            .subscribe { getPhotoWithPermissionsRequest() }.bind()

        photoAdapter.actions
            .deletedItems<Photo>()
            .subscribe { photo -> openConfirmationDialog(photo as RoomPhoto) }.bind()
    }

    /**
     * An empty text means the preview may open. Any other text is passed to the presenter instead
     * of showing the photo.
     */
    private fun showPhoto(photo: RoomPhoto, text: String) {
        if (text.isEmpty()) photoScreenHolder.showPhoto(photo) { roomName }
        else cantShowPreviewRelay.accept(text)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
    }

    private fun getPhotoWithPermissionsRequest() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            // The system returns false for the rationale both on the very first request and after
            // a permanent denial. The saved flag tells the two apart, so only the second case
            // sends the user to the settings screen.
            if (!shouldShowRequestPermissionRationale(CAMERA) && prefs.permissionPhotoAskedBefore) {
                AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.getPermissionBySettings))
                    .setPositiveButton(
                        R.string.to_settings
                    ) { _, _ -> openAppSettings() }
                    .setNegativeButton(R.string.cancel_text) { _, _ -> }
                    .setCancelable(false)
                    .create()
                    .show()
            } else {
                // The flag is saved before the request, so the next refusal counts as "asked
                // before".
                prefs.permissionPhotoAskedBefore = true
                requestPermissions(arrayOf(CAMERA), CAMERA_REQUEST_PERMISSION_CODE)
            }
        } else {
            getPhoto()
        }
    }

    private fun openAppSettings() {
        val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The "package:" URI points the settings screen at this app's own details page.
            data = Uri.parse("package:" + requireContext().packageName)
        }

        startActivityForResult(intent, CAMERA_REQUEST_PERMISSION_SETTINGS_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Back from the app settings screen: check the camera permission again
        if (requestCode == CAMERA_REQUEST_PERMISSION_SETTINGS_CODE) {
            getPhotoWithPermissionsRequest()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only a granted camera result for this request code opens the camera. A denial or an
        // empty result does nothing more.
        if (requestCode == CAMERA_REQUEST_PERMISSION_CODE &&
            permissions.isNotEmpty() && grantResults.isNotEmpty() &&
            permissions[0] == CAMERA &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            getPhoto()
        }
    }

    private fun getPhoto() {
        // The tag check stops a second camera dialog from opening on repeated taps.
        val fragment = requireActivity().supportFragmentManager
            .findFragmentByTag("com.torvinix.presentation.ui.base.TakePhotoDialogFragment_TAG")

        if (fragment == null) {
            val dialog = TakePhotoDialogFragment.newInstance(scope.name.toString())

            dialog.show(
                requireActivity().supportFragmentManager,
                "com.torvinix.presentation.ui.base.TakePhotoDialogFragment_TAG"
            )

            // The taken file's absolute path goes on to the add-photo dialog.
            dialog.result().subscribe {
                openCreatePhotoDialog(it.absolutePath)
            }.bind()

            // Running pending transactions at once registers the dialog under its tag right away,
            // so an immediate second call already finds it.
            requireActivity().supportFragmentManager.executePendingTransactions()
        }
    }

    private fun openConfirmationDialog(roomPhoto: RoomPhoto) {
        // The photo is sent to deletePhotoIntent only on confirm. Cancel just closes the dialog,
        // and setCancelable(false) blocks dismissing it by tapping outside.
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.delete_photo_agreement))
            .setPositiveButton(R.string.confirm) { _, _ -> deletePhotoRelay.accept(roomPhoto) }
            .setNegativeButton(R.string.cancel_photo_delete_text) { _, _ -> }
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * A false answer, which means the dialog was dismissed without adding, is dropped. Each true
     * answer becomes one Unit.
     */
    override fun photoAdded(): Observable<Unit> = dialogResponseRelay.filter { it }.map { Unit }

    /**
     * Taps closer together than 300 ms go through uiDebounce before the presenter sees them.
     */
    override fun addIoDataClick(): Observable<Unit> = addIoDataButton.clicks().uiDebounce(300, TimeUnit.MILLISECONDS)

    private fun setupRecycler() {
        roomInformationRecycler.layoutManager = LinearLayoutManager(requireContext())
        roomInformationRecycler.adapter = attributesAdapter

        roomPhotoRecycler.layoutManager = LinearLayoutManager(requireContext(), HORIZONTAL, false)
        roomPhotoRecycler.adapter = photoAdapter
        // The extra-large margin resource sets the gap between photos.
        val spacing = resources.getDimensionPixelSize(R.dimen.marginExtraLarge)
        roomPhotoRecycler.addItemDecoration(PhotoRecyclerDecoration(spacing))
    }

    /**
     * The listener is set again on every render, so it always uses the latest state.
     */
    private fun setupExitButton(issue: IssueExecutionShort, needAgreement: Boolean) {
        roomInfoPanel.setupCloseButtonListener {
            // Unsaved changes win first. Next, with no issue the fragment closes at once.
            // Otherwise the user confirms with the issue's name.
            when {
                needAgreement -> renderCloseConfirmationDialog()
                issue.isEmpty() -> doubleBack()
                else -> renderConfirmationDialog(issue.name)
            }
        }
    }

    /**
     * Confirming emits closeAndSavePreo for the presenter. Cancelling leaves the room open with
     * its changes in place.
     */
    private fun renderCloseConfirmationDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.preo_wasnt_closed_dialog_title))
            .setMessage(getString(R.string.preo_close_dialog_description))
            .setPositiveButton(R.string.close_room_text) { _, _ ->
                closeAndChangePreoStatusRelay.accept(Unit)
            }
            .setNegativeButton(R.string.cancel_text) { _, _ -> }
            .create()
            .show()
    }

    private fun openCreatePhotoDialog(uri: String) {
        val fragment = requireActivity().supportFragmentManager.findFragmentByTag(CREATE_PHOTO_DIALOG_TAG)

        if (fragment == null) {
            val dialog = AddPhotoDialogFragment.newInstance(scope.name.toString(), uri)

            dialog.show(requireActivity().supportFragmentManager, CREATE_PHOTO_DIALOG_TAG)

            // The dialog's answers are forwarded unfiltered. photoAdded does the filtering.
            dialog.response().subscribe(dialogResponseRelay).bind()

            requireActivity().supportFragmentManager.executePendingTransactions()
        }
    }

    private fun renderConfirmationDialog(issueName: String) {
        val fragment = requireActivity().supportFragmentManager.findFragmentByTag(CLOSE_DIALOG_TAG)

        if (fragment == null) {
            val dialog = CloseDialogFragment.newInstance(issueName)

            // Here the subscription is made before show, and only a true answer leaves the screen.
            dialog.response().subscribe {
                if (it) doubleBack()
            }.bind()

            dialog.show(requireActivity().supportFragmentManager, CLOSE_DIALOG_TAG)

            requireActivity().supportFragmentManager.executePendingTransactions()
        }
    }
}
