/*
 * Shows the device's user profiles in a grid and lets the user switch, save, delete, import and
 * export profiles and change a profile's avatar, all through the shared UserProfileSettings
 * service. UI actions call into that service and show a busy progress bar. The service answers
 * through mUserProfileSettingsListener, which posts messages to StaticCallbackHandler, and that
 * handler refreshes the grid, the avatar panel and the buttons on the handler's thread. The
 * listener is attached in onResume and detached in onPause, except while a picker launched by this
 * fragment is in front. Several confirmation and name dialogs share fields such as mProfileIndex
 * and mProfileFile, so the most recent dialog setup decides what a confirmation acts on.
 */
package com.fennolor.central.x7;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ExportOptionsItem;
import com.fennolor.central.x7.device.UserProfileItem;
import com.fennolor.central.x7.device.UserProfileSettings;
import com.fennolor.lib.utility.CtUtilityFile;
import com.fennolor.lib.utility.CtUtilityGraphics;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Layout inflation is delegated to the base class through initNewInstance, and views are wired in
 * createLayout.
 */
public class FragmentUserProfilePage extends BaseSizeDetectionFragment {
    private static final String TAG = "FragmentUserProfilePage";

    /**
     * Context of the inflated view, set in createLayout and used for resources, files, toasts and
     * URI grants.
     */
    private Context mContext = null;
    /**
     * Guards onResume and onPause so they touch the settings service and handlers only after
     * createLayout has bound the views.
     */
    private boolean mLayoutCreated = false;
    /**
     * Becomes true once the init-complete callback has shown the controls, so later resumes skip
     * initCurrentProfile.
     */
    private boolean mIsInit = false;
    /**
     * Set just before a picker is launched, so the pause and resume around that picker keep the
     * settings listener registered instead of detaching and reattaching it.
     */
    private boolean mIsStartActivityForResult = false;
    /**
     * Controls whether the grid's item-selected callback is honoured: while false the next
     * selection event only flips it to true.
     */
    private boolean mIsUserProfileViewInit = false;
    /**
     * Chosen in the export options dialog and read when the export result arrives, to decide
     * between sharing the file and showing its path.
     */
    private boolean mExportToOtherApp = false;

    /**
     * Must match the authority of the FileProvider declared for this app, or getUriForFile cannot
     * build the share URI.
     */
    private static final String FILE_PROVIDER_AUTHORITY="com.fennolor.central.x7.fileprovider";

    private DeviceServices mDeviceServices;

    /**
     * The colorIndex and layout resource are stored by the base class's initNewInstance.
     */
    static public FragmentUserProfilePage newInstance(int colorIndex) {
        FragmentUserProfilePage fragment = new FragmentUserProfilePage();
        initNewInstance(fragment, colorIndex, R.layout.fragment_user_profile);
        return fragment;
    }

    private TextView mUserProfileTitle;
    private GridView mUserProfileView;
    private ImageView mUserProfileAvatar;
    private TextView mUserProfileName;
    private Button mBtnSave;
    private Button mBtnDelete;
    private Button mBtnImport;
    private Button mBtnExport;

    private UserProfilesArrayAdapter mUserProfileAdapter;

    private DialogFragmentRename mDialogRename = null;
    private DialogFragmentRename.Listener mDialogRenameListener = null;

    private DialogFragmentConfirmation mDialogOverwriteUserProfileConfirmation = null;
    private DialogFragmentConfirmation.Listener mDialogOverwriteUserProfileConfirmationListener = null;

    private DialogFragmentConfirmation mDialogDeleteUserProfileConfirmation = null;
    private DialogFragmentConfirmation.Listener mDialogDeleteUserProfileConfirmationListener = null;

    private DialogFragmentConfirmation mDialogOverwriteExportFileConfirmation = null;
    private DialogFragmentConfirmation.Listener mDialogOverwriteExportFileConfirmationListener = null;

    private ProgressBar mProgressBar;
    /**
     * Column count handed to the grid in initUserProfileView, which runs during createLayout, so
     * the mode setters only take effect if called before that.
     */
    int mNumColumns = 4;

    /**
     * Monitor held while the adapter is notified or the selection is refreshed, so
     * updateUserProfileList and updateUserProfileUI do not interleave.
     */
    Object mProfileLock = new Object();

    /**
     * Runs once the layout view exists; every view lookup and listener registration happens here,
     * and mLayoutCreated is raised only after all of them.
     */
    @Override
    protected void createLayout(View v) {
        CtUtilityLogger.v(TAG, "createLayout()");
        // AppServices must be initialised with the application context before deviceServices() is
        // read on the next line.
        AppServices.instance().init(getActivity().getApplicationContext());
        mDeviceServices = AppServices.instance().deviceServices();
        mContext = v.getContext();
        mDeviceServices.userProfileSettings().initUserProfileSettings();
        // Both handlers are static fields, so each new layout replaces them with handlers bound to
        // this instance; they use the Looper of the calling thread.
        sStaticAppHandler = new StaticAppHandler(this);
        sStaticCallbackHandler = new StaticCallbackHandler(this);

        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        mUserProfileTitle = (TextView) v.findViewById(R.id.textView_User_Profiles);
        mUserProfileView = (GridView) v.findViewById(R.id.user_profiles_view);
        mUserProfileAvatar = (ImageView) v.findViewById(R.id.imageView_Avatar);
        mUserProfileName = (TextView) v.findViewById(R.id.textView_User_Profile_Setting);
        mBtnSave = (Button) v.findViewById(R.id.button_Save);
        mBtnDelete = (Button) v.findViewById(R.id.button_Delete);
        mBtnImport = (Button) v.findViewById(R.id.button_Import);
        mBtnExport = (Button) v.findViewById(R.id.button_Export);
        // Controls stay hidden until the init-complete callback reaches
        // updateUserProfileInitCompleteUI, so the user cannot act on a profile list that is not
        // ready.
        mProgressBar.setVisibility(View.GONE);
        mUserProfileTitle.setVisibility(View.INVISIBLE);
        mUserProfileView.setVisibility(View.INVISIBLE);
        mBtnSave.setVisibility(View.INVISIBLE);
        mBtnDelete.setVisibility(View.INVISIBLE);
        mBtnImport.setVisibility(View.INVISIBLE);
        mBtnExport.setVisibility(View.INVISIBLE);

        // Needs mUserProfileView and mDeviceServices, which are both set above.
        initUserProfileView(v.getContext());

        mUserProfileAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarPickerIntent();
            }
        });

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfileNameDialog(PROFILE_ACTION.SAVE);
            }
        });

        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is read when the button is pressed, so deletion targets the profile
                // current at that moment.
                showConfirmDeleteUserProfileDialog(mDeviceServices.userProfileSettings().getCurrentProfileIndex());
            }
        });

        mBtnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfileImportIntent();
            }
        });

        mBtnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfileNameDialog(PROFILE_ACTION.EXPORT);
            }
        });

        mLayoutCreated = true;
    }

    /**
     * Only changes the field; an already configured grid keeps its column count.
     */
    public void setTabletMode() {
        mNumColumns = 4;
    }

    public void setMobileMode() {
        mNumColumns = 2;
    }

    /**
     * Backs the grid with the settings service's profile list, so service-side list changes appear
     * once the adapter is notified.
     */
    private void initUserProfileView(Context ctx) {
        mUserProfileAdapter = new UserProfilesArrayAdapter(ctx, mDeviceServices.userProfileSettings().getUserProfileItemList());
        mUserProfileView.setAdapter(mUserProfileAdapter);
        mUserProfileView.setNumColumns(mNumColumns);

        mUserProfileView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
                CtUtilityLogger.e(TAG, "onItemClick() - pos: " + pos + ", id: " + id);
                onProfileSelected(pos);
            }
        });

        // Scrolls to the profile the service reports as current so it is visible when the grid
        // first appears.
        int selectedProfileIndex = mDeviceServices.userProfileSettings().getCurrentProfileIndex();
        mUserProfileView.setSelection(selectedProfileIndex);
        mUserProfileView.smoothScrollToPosition(selectedProfileIndex);
    }

    /**
     * pos must be a valid index into the profile list; only USER profiles accept a new avatar.
     */
    private boolean canChangeAvatar(int pos) {
        UserProfileItem item = mDeviceServices.userProfileSettings().getUserProfileItemList().get(pos);
        return (item.mType == UserProfileSettings.ProfileType.USER);
    }

    /**
     * Tapping a different profile asks the service to switch to it, while tapping the profile
     * already selected opens the avatar picker if that profile allows it. Example: with selection
     * 2, tapping 5 switches profiles, and tapping 2 again opens the picker only when profile 2 is
     * a USER profile.
     */
    private void onProfileSelected(int position) {
        int selectedProfileIndex = mUserProfileAdapter.getSelection();
        if (selectedProfileIndex != position) {
            // Marks the grid as initialised so later item-selected events from the grid are acted
            // on rather than treated as the first one.
            mIsUserProfileViewInit = true;
            mUserProfileAdapter.setSelection(position);
            // The bar stays up until the selection callback refreshes the UI or the 5000 ms
            // timeout hides it.
            showBusyProgressBar(SHOW_BUSY_PROGRESS_BAR_DURATION);
            mDeviceServices.userProfileSettings().setUserProfile(position);
        } else if (selectedProfileIndex != -1 && canChangeAvatar(position)) {
            showAvatarPickerIntent();
        }
    }

    /**
     * Lets the user pick any openable image; the result arrives in onActivityResult under
     * AVATAR_PICKER_REQUEST_CODE.
     */
    private void showAvatarPickerIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(intent, getString(R.string.select_profile_avatar));
        // Raised before launching so the onPause caused by the chooser keeps the settings listener
        // attached.
        mIsStartActivityForResult = true;
        startActivityForResult(chooser, AVATAR_PICKER_REQUEST_CODE);
    }

    /**
     * Accepts any MIME type because the file is checked later by validateImportFile rather than by
     * its type.
     */
    private void showProfileImportIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(intent, getString(R.string.select_profile_import));
        mIsStartActivityForResult = true;
        startActivityForResult(chooser, PROFILE_IMPORT_REQUEST_CODE);
    }

    /**
     * URI granted to receiving apps during a share; it is kept until the export request returns so
     * the grant can be revoked then.
     */
    private Uri destinationTUri;
    /**
     * Unlike the picker launches, this leaves mIsStartActivityForResult unset, so the settings
     * listener is detached on pause and reattached on resume.
     */
    private void showProfileExportIntent(File file) {
        CtUtilityLogger.v(TAG, "showProfileExportIntent() - file: " + file.getAbsolutePath());

        // Wraps the file in a content URI from the app's FileProvider so other apps can read it
        // without direct file access.
        destinationTUri = FileProvider.getUriForFile(mContext, FILE_PROVIDER_AUTHORITY, file);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, destinationTUri);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Lists every activity that could handle the send, so each one can be granted read access
        // to the URI explicitly.
        List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            mContext.grantUriPermission(packageName, destinationTUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        Intent chooser = Intent.createChooser(intent, getString(R.string.select_profile_export));
        // Started for result so onActivityResult can revoke the read grants once the chooser
        // returns.
        startActivityForResult(chooser, PROFILE_EXPORT_REQUEST_CODE);
    }

    /**
     * Builds a two-option list (save to external storage or send to another app) from two parallel
     * string arrays: one of labels and one of drawable names.
     */
    private void showExportOptionsDialog(final String profileName) {
        List<String> exportOptions = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.export_options)));
        List<String> exportOptionsImage = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.export_options_image)));

        ArrayList<ExportOptionsItem> items = new ArrayList<ExportOptionsItem>();

        // Both arrays are indexed by i, so the image array must have at least as many entries as
        // the label array.
        for (int i=0; i<exportOptions.size(); i++) {
            String text = exportOptions.get(i);
            // getIdentifier returns 0 when no drawable has that name.
            int res = mContext.getResources().getIdentifier(exportOptionsImage.get(i), "drawable", mContext.getPackageName());
            items.add(new ExportOptionsItem(res, text));
        }

        ExportOptionsArrayAdapter adapter = new ExportOptionsArrayAdapter(mContext, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.select_profile_export);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CtUtilityLogger.v(TAG, "showExportOptionsDialog() - which: " + which);
                mExportToOtherApp = false;
                // which is the tapped row; values other than 0 and 1 only dismiss the dialog.
                switch (which) {
                    case 0:
                        // The file name is the profile name plus ".xml" under a fixed folder of
                        // external storage, so a name typed twice targets the same file and leads
                        // to the overwrite confirmation.
                        File exportFile = new File(Environment.getExternalStorageDirectory() + "/Creative/SB Central/" + profileName + ".xml");
                        CtUtilityLogger.d(TAG, exportFile.getAbsolutePath());
                        if (exportFile.exists()) {
                            showConfirmOverwriteExportFileDialog(profileName, exportFile);
                        } else {
                            exportUserProfileToFile(profileName, exportFile);
                        }
                        break;
                    case 1:
                        mExportToOtherApp = true;
                        // Export to another app writes a throwaway copy under the cache directory,
                        // which the FileProvider then exposes for sharing.
                        File cacheFile = new File(mContext.getCacheDir() + "/export/" + profileName + ".xml");
                        CtUtilityLogger.d(TAG, cacheFile.getAbsolutePath());
                        // A stale copy with the same name is removed first so the new export fully
                        // replaces it.
                        if (cacheFile.exists()) {
                            cacheFile.delete();
                        }
                        exportUserProfileToFile(profileName, cacheFile);
                        break;
                }

                // Dismisses in every case, including when an overwrite confirmation has just been
                // opened.
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handles the avatar picker and import picker results by turning the returned Uri into a File,
     * and revokes share grants after an export. Cancelled or empty results skip the file handling
     * but still reach the export cleanup at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && data != null) {
            // A RESULT_OK return may carry no Intent, so data is checked before the Uri inside it.
            Uri selectedUri = data.getData();
            if (selectedUri != null) {
                CtUtilityLogger.d(TAG, "onActivityResult() - uri: " + selectedUri.toString());

                File file = null;
                // content URIs may have no file path, so the stream is copied into one fixed cache
                // file, which each later pick overwrites.
                if ("content".equals(selectedUri.getScheme())) {
                    file = new File(mContext.getCacheDir() + "/tempFile");
                    try {
                        CtUtilityFile.copyFileFromUri(mContext, selectedUri, file);
                    }
                    catch (Exception e) {
                        CtUtilityToast.MessageBoxLongDuration(mContext, R.string.msg_user_profile_file_read_error);
                        return;
                    }
                } else {
                    // For other schemes, the media store DATA column is queried for a filesystem
                    // path, falling back to the URI's own path when no row is found.
                    String[] columns = { MediaStore.MediaColumns.DATA };
                    Cursor cursor = mContext.getContentResolver().query(selectedUri, columns, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(columns[0]);
                        String realPath = cursor.getString(columnIndex);

                        file = new File(realPath);
                        cursor.close();
                    } else {
                        file = new File(selectedUri.getPath());
                    }
                }

                CtUtilityLogger.d(TAG, "onActivityResult() - file: " + file.getAbsolutePath());

                // The request code tells which picker returned, since both deliver a file the same
                // way.
                if (requestCode == AVATAR_PICKER_REQUEST_CODE) {
                    mDeviceServices.userProfileSettings().updateCurrentProfileAvatar(file);
                } else if (requestCode == PROFILE_IMPORT_REQUEST_CODE) {
                    // The service checks the file before anything is imported, and each outcome
                    // maps to one action: import, one of two error toasts, or an overwrite prompt
                    // for the existing profile's index.
                    UserProfileSettings.ImportResult importResult = mDeviceServices.userProfileSettings().validateImportFile(file);
                    switch (importResult.mResult) {
                        case IMPORT_FILE_OK:
                            addUserProfileFromFile(file);
                            break;

                        case IMPORT_FILE_NOT_VALID:
                            CtUtilityToast.MessageBoxLongDuration(mContext, R.string.msg_user_profile_not_valid);
                            break;

                        case IMPORT_FILE_NOT_COMPATIBLE:
                            CtUtilityToast.MessageBoxLongDuration(mContext, R.string.msg_user_profile_not_compatible);
                            break;

                        case PROFILE_ALREADY_EXISTS:
                            showConfirmOverwriteUserProfileDialog(importResult.mProfileIndex, file);
                            break;
                    }
                }
            }
        }

        // Runs for any export result, including a cancelled one, so the read grants made in
        // showProfileExportIntent are always revoked on return.
        if (requestCode == PROFILE_EXPORT_REQUEST_CODE) {
            if (destinationTUri != null) {
                mContext.revokeUriPermission(destinationTUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                CtUtilityLogger.d(TAG, "onActivityResult() - Permission Revoked for mExportContentUri: " + destinationTUri.toString());
                destinationTUri = null;
            }
        }
    }

    // ---------- Rename Dialog -------------

    public void showProfileNameDialog(PROFILE_ACTION action) {
        // Stored in a field because the single reused listener reads it when the name is
        // confirmed, so the action of the latest call wins.
        mProfileAction = action;
        // The listener is built once and reused by every later rename dialog.
        if (mDialogRenameListener == null) {
            mDialogRenameListener = new DialogFragmentRename.Listener() {
                @Override
                public void onNameChanged(String name) {

                    // A blank or whitespace-only name is ignored with no feedback.
                    if (TextUtils.isEmpty(name.trim())) {
                        return;
                    }

                    switch (mProfileAction) {
                    case SAVE:
                        // A non-negative index means a profile with this name exists, so saving
                        // becomes an overwrite of that profile after confirmation.
                        int profileIndex = mDeviceServices.userProfileSettings().getUserProfileIndex(name);
                        if (profileIndex >= 0) {
                            // A null file tells the overwrite listener to update the profile from
                            // the current settings rather than import from a file.
                            showConfirmOverwriteUserProfileDialog(profileIndex, null);
                        }
                        else {
                            addCurrentUserProfile(name);
                        }
                        break;

                    case EXPORT:
                        showExportOptionsDialog(name);
                        break;
                    }
                }

                @Override
                public void onDialogDismissed() {
                    // Detaches the listener before dropping the dialog.
                    mDialogRename.setListener(null);
                    mDialogRename = null;
                }
            };
        }

        // The dialog starts with an empty name.
        mDialogRename = DialogFragmentRename.newInstance("",
            25,
            R.string.title_profile_name);

        mDialogRename.setListener(mDialogRenameListener);
        mDialogRename.show(getActivity().getSupportFragmentManager(), "DialogFragmentRename");
    }

    // ---------- Overwrite Dialog -------------

    private File mProfileFile;
    /**
     * mProfileFile, mProfileIndex and mProfileName carry the target of the pending confirmation
     * into the reused listeners; they are shared across the three confirmation dialogs, so opening
     * another one replaces them.
     */
    private int mProfileIndex;
    private PROFILE_ACTION mProfileAction = null;

    /**
     * file is null for an overwrite from Save and non-null for an overwrite from Import; the
     * listener branches on that.
     */
    public void showConfirmOverwriteUserProfileDialog(int profileIndex, File file) {
        mProfileIndex = profileIndex;
        mProfileFile = file;
        if (mDialogOverwriteUserProfileConfirmationListener == null) {
            mDialogOverwriteUserProfileConfirmationListener = new DialogFragmentConfirmation.Listener() {
                @Override
                public void onConfirmed() {
                    // Null file: write the current settings over the existing profile; otherwise
                    // replace it with the imported file.
                    if (mProfileFile == null) {
                        CtUtilityLogger.d(TAG, "showConfirmOverwriteUserProfileDialog() - profileIndex: " + mProfileIndex);
                        updateUserProfile(mProfileIndex);
                    }
                    else {
                        updateUserProfileFromFile(mProfileIndex, mProfileFile);
                    }
                }

                @Override
                public void onDialogDismissed() {
                    if (mDialogOverwriteUserProfileConfirmation != null) {
                        mDialogOverwriteUserProfileConfirmation.setListener(null);
                    }
                    mDialogOverwriteUserProfileConfirmation = null;

                    // Every dismissal reopens the profile name dialog in SAVE mode.
                    showProfileNameDialog(PROFILE_ACTION.SAVE);
                }
            };
        }

        mDialogOverwriteUserProfileConfirmation = DialogFragmentConfirmation.newInstance(
            R.string.confirm,
            R.string.msg_user_profile_confirm_overwrite);

        mDialogOverwriteUserProfileConfirmation.setListener(mDialogOverwriteUserProfileConfirmationListener);
        mDialogOverwriteUserProfileConfirmation.show(getActivity().getSupportFragmentManager(), "DialogFragmentConfirmation");
    }

    /**
     * The index is stored in a field so the reused confirm listener deletes the profile chosen
     * when the dialog was opened.
     */
    public void showConfirmDeleteUserProfileDialog(int profileIndex) {
        mProfileIndex = profileIndex;
        if (mDialogDeleteUserProfileConfirmationListener == null) {
            mDialogDeleteUserProfileConfirmationListener = new DialogFragmentConfirmation.Listener() {
                @Override
                public void onConfirmed() {
                    deleteUserProfile(mProfileIndex);
                }

                @Override
                public void onDialogDismissed() {
                    if (mDialogDeleteUserProfileConfirmation != null) {
                        mDialogDeleteUserProfileConfirmation.setListener(null);
                    }
                    mDialogDeleteUserProfileConfirmation = null;
                }
            };
        }

        mDialogDeleteUserProfileConfirmation = DialogFragmentConfirmation.newInstance(
            R.string.confirm,
            R.string.deleteconfirmation);

        mDialogDeleteUserProfileConfirmation.setListener(mDialogDeleteUserProfileConfirmationListener);
        mDialogDeleteUserProfileConfirmation.show(getActivity().getSupportFragmentManager(), "DialogFragmentConfirmation");
    }

    private String mProfileName;
    /**
     * Asked only when the chosen external-storage export file already exists.
     */
    public void showConfirmOverwriteExportFileDialog(String profileName, File file) {
        mProfileName = profileName;
        mProfileFile = file;

        if (mDialogOverwriteExportFileConfirmationListener == null) {
            mDialogOverwriteExportFileConfirmationListener = new DialogFragmentConfirmation.Listener() {
                @Override
                public void onConfirmed() {
                    exportUserProfileToFile(mProfileName, mProfileFile);
                }

                @Override
                public void onDialogDismissed() {
                    if (mDialogOverwriteExportFileConfirmation != null) {
                        mDialogOverwriteExportFileConfirmation.setListener(null);
                    }
                    mDialogOverwriteExportFileConfirmation = null;

                    // On dismissal the name dialog is reopened for export.
                    showProfileNameDialog(PROFILE_ACTION.EXPORT);
                }
            };
        }

        mDialogOverwriteExportFileConfirmation = DialogFragmentConfirmation.newInstance(
            R.string.confirm,
            R.string.msg_user_profile_confirm_overwrite);

        mDialogOverwriteExportFileConfirmation.setListener(mDialogOverwriteExportFileConfirmationListener);
        mDialogOverwriteExportFileConfirmation.show(getActivity().getSupportFragmentManager(), "DialogFragmentConfirmation");
    }

    /**
     * The adapter is notified at once; the list-changed and selection callbacks later refresh it
     * again and clear the busy bar.
     */
    private void addCurrentUserProfile(String name) {
        showBusyProgressBar(SHOW_BUSY_PROGRESS_BAR_DURATION);
        mDeviceServices.userProfileSettings().addCurrentProfile(name);
        mUserProfileAdapter.notifyDataSetChanged();
    }

    private void updateUserProfile(int profileIndex) {
        CtUtilityLogger.v(TAG, "updateUserProfile() - index: " + profileIndex);
        showBusyProgressBar(SHOW_BUSY_PROGRESS_BAR_DURATION);
        mDeviceServices.userProfileSettings().updateProfile(profileIndex);
        mUserProfileAdapter.notifyDataSetChanged();
    }

    /**
     * Deletion starts no busy bar, unlike the other profile operations.
     */
    private void deleteUserProfile(int profileIndex) {
        mDeviceServices.userProfileSettings().removeProfile(profileIndex);
        mUserProfileAdapter.notifyDataSetChanged();
    }

    private void addUserProfileFromFile(File file) {
        showBusyProgressBar(SHOW_BUSY_PROGRESS_BAR_DURATION);
        mDeviceServices.userProfileSettings().importNewProfile(file);
        mUserProfileAdapter.notifyDataSetChanged();
    }

    private void updateUserProfileFromFile(int profileIndex, File file) {
        showBusyProgressBar(SHOW_BUSY_PROGRESS_BAR_DURATION);
        mDeviceServices.userProfileSettings().importIntoExistingProfile(profileIndex, file);
        mUserProfileAdapter.notifyDataSetChanged();
    }

    /**
     * The adapter is not notified here; the outcome arrives as an ExportResult through the export
     * callback.
     */
    private void exportUserProfileToFile(String profileName, File file) {
        showBusyProgressBar(SHOW_BUSY_PROGRESS_BAR_DURATION);
        mDeviceServices.userProfileSettings().exportCurrentProfile(profileName, file);
    }

    /**
     * On a normal resume the settings listener is reattached, and the profile state is requested
     * until the first init completes. On the resume that follows a picker launched here, the
     * listener is still attached, so only the flag is cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        CtUtilityLogger.v(TAG, "onResume() - mLayoutCreated: " + mLayoutCreated + " mIsStartActivityForResult: " + mIsStartActivityForResult + " mIsInit: " + mIsInit);
        if (mLayoutCreated) {
            if (!mIsStartActivityForResult) {
                mDeviceServices.userProfileSettings().addListener(mUserProfileSettingsListener);
                if (!mIsInit) {
                    // The 3000 ms timeout hides the bar if the init-complete callback does not
                    // arrive in time.
                    showBusyProgressBar(SHOW_BUSY_PROGRESS_BAR_DURATION_3000);
                    mDeviceServices.userProfileSettings().initCurrentProfile();
                }
            } else {
                mIsStartActivityForResult = false;
            }
        }
    }

    /**
     * Mirrors onResume: the listener is detached and pending handler work is dropped, except when
     * a picker launched here caused the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        CtUtilityLogger.v(TAG, "onPause() - mLayoutCreated: " + mLayoutCreated + " mIsStartActivityForResult: " + mIsStartActivityForResult);
        if (mLayoutCreated && !mIsStartActivityForResult) {
            mDeviceServices.userProfileSettings().removeListener(mUserProfileSettingsListener);
            // Clears every queued message on both handlers, including a pending hide of the busy
            // bar and undelivered service callbacks.
            sStaticAppHandler.removeCallbacksAndMessages(null);
            sStaticCallbackHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Makes the fragment's root view visible when the base class asks for a redraw.
     */
    @Override
    protected void redrawMainItemLayout() {
        CtUtilityLogger.v(TAG, "redrawMainItemLayout()");
        getView().setVisibility(View.VISIBLE);
    }

    // ---------- busy progress bar -------------

    private static final int SHOW_BUSY_PROGRESS_BAR_DURATION = 5000;
    /**
     * Timeouts in milliseconds after which the busy bar hides itself if no callback has hidden it
     * first.
     */
    private static final int SHOW_BUSY_PROGRESS_BAR_DURATION_3000 = 3000;
    private static final int SHOW_BUSY_PROGRESS_BAR_DURATION_WRITE = 5000;

    /**
     * Shows the bar and schedules its hiding after delay ms. Example: a 5000 ms call at t=0
     * followed by another at t=2000 ms removes the first hide, so the bar stays until t=7000 ms.
     */
    private void showBusyProgressBar(long delay) {
        sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
        mProgressBar.setVisibility(View.VISIBLE);
        sStaticAppHandler.sendEmptyMessageDelayed(MSG_HIDE_BUSY_PROGRESS_BAR, delay);
    }

    /**
     * Hides at once and cancels any scheduled hide so a later show is not cut short.
     */
    private void hideBusyProgressBar() {
        sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
        mProgressBar.setVisibility(View.GONE);
    }

    // ---------- uielements -------------

    private void updateUserProfileInitCompleteUI() {
        // Reached once from the init-complete callback: reveals the controls hidden in
        // createLayout, applies the current profile and marks init done so later resumes skip
        // initCurrentProfile.
        mUserProfileTitle.setVisibility(View.VISIBLE);
        mUserProfileView.setVisibility(View.VISIBLE);
        mBtnSave.setVisibility(View.VISIBLE);
        mBtnDelete.setVisibility(View.VISIBLE);
        mBtnImport.setVisibility(View.VISIBLE);
        mBtnExport.setVisibility(View.VISIBLE);
        updateUserProfileUI();
        hideBusyProgressBar();
        mIsInit = true;
    }

    /**
     * Redraws the grid from the service's list after it reports a list change.
     */
    private void updateUserProfileList() {
        synchronized (mProfileLock) {
            mUserProfileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves the grid, adapter and avatar panel to the service's current profile, then hides the
     * busy bar.
     */
    private void updateUserProfileUI() {
        synchronized(mProfileLock) {
            int selectedProfileIndex = mDeviceServices.userProfileSettings().getCurrentProfileIndex();

            CtUtilityLogger.d(TAG, "updateUserProfileUI - index:" + selectedProfileIndex);
            CtUtilityLogger.d(TAG, "updateUserProfileUI - count:" + mUserProfileView.getCount());
            // An index outside the grid (for example index 3 with only 3 items) skips the refresh,
            // but the busy bar is still hidden below.
            if (selectedProfileIndex >= 0 && selectedProfileIndex < mUserProfileView.getCount()) {
                // The item-selected listener is detached while the selection is set here, so this
                // programmatic change does not trigger setUserProfile; it is then attached, which
                // is the only place this listener is installed.
                mUserProfileView.setOnItemSelectedListener(null);
                mUserProfileView.setSelection(selectedProfileIndex);
                mUserProfileView.setOnItemSelectedListener(mUserProfileItemSelectedListener);
                mUserProfileView.smoothScrollToPosition(selectedProfileIndex);
                mUserProfileAdapter.setSelection(selectedProfileIndex);
                UserProfileItem item = (UserProfileItem) mUserProfileView.getItemAtPosition(selectedProfileIndex);
                if (item != null) {
                    updateUserProfileItem(item);
                }
            }
        }
        hideBusyProgressBar();
    }

    /**
     * Sets the avatar image and which actions are allowed from the profile's type: FACTORY allows
     * none, USER allows delete and avatar change, CUSTOM allows save only. An unknown type is
     * logged and leaves all three disabled.
     */
    private void updateUserProfileItem(UserProfileItem item) {
        CtUtilityLogger.d(TAG, "updateUserProfileUI() - item.mName: " + item.mName);
        CtUtilityLogger.d(TAG, "updateUserProfileUI() - item.mAvatar: " + item.mAvatar);

        boolean canSaveProfile = false;
        boolean canDeleteProfile = false;
        boolean canChangeAvatar = false;
        if (item.mType == UserProfileSettings.ProfileType.FACTORY) {
            canSaveProfile = false;
            canDeleteProfile = false;
            canChangeAvatar = false;
            CtUtilityGraphics.setImageViewImageImmediate(
                item.mAvatar,
                mUserProfileAvatar.getContext(),
                mUserProfileAvatar,
                ImageView.ScaleType.FIT_XY);

        } else if (item.mType == UserProfileSettings.ProfileType.USER) {
            canSaveProfile = false;
            canDeleteProfile = true;
            canChangeAvatar = true;
            // A USER avatar is stored as a file name relative to the app's private files
            // directory.
            File userFolder = mContext.getFilesDir();
            File avatarFile = new File(userFolder, item.mAvatar);
            CtUtilityGraphics.setImageViewImageImmediate(
                avatarFile,
                mUserProfileAvatar.getContext(),
                mUserProfileAvatar,
                ImageView.ScaleType.FIT_XY);

        } else if (item.mType == UserProfileSettings.ProfileType.CUSTOM) {
            canSaveProfile = true;
            canDeleteProfile = false;
            canChangeAvatar = false;
            CtUtilityGraphics.setImageViewImageImmediate(
                item.mAvatar,
                mUserProfileAvatar.getContext(),
                mUserProfileAvatar,
                ImageView.ScaleType.FIT_XY);

        } else
            CtUtilityLogger.wtf(TAG, "Unexpected type: " + item.mType);

        mBtnSave.setEnabled(canSaveProfile);
        mBtnDelete.setEnabled(canDeleteProfile);
        mUserProfileAvatar.setEnabled(canChangeAvatar);
        mUserProfileAvatar.invalidate();
        mUserProfileName.setText(item.mName);
    }

    /**
     * Success either starts the share chooser or shows a toast whose {PATH} placeholder is
     * replaced with the written file's absolute path; failure shows an error toast.
     */
    private void updateUserProfileExportUI(UserProfileSettings.ExportResult result) {
        if (result.mResult == UserProfileSettings.ExportResult.Result.SUCCESS) {
            // Set from the export options dialog choice made before this export began.
            if (mExportToOtherApp) {
                showProfileExportIntent(result.mFile);
            } else {
                String message = mContext.getResources().getString(R.string.msg_user_profile_file_write_success );
                String fileName = result.mFile.getAbsolutePath();

                message = message.replace("{PATH}", fileName);
                CtUtilityToast.MessageBoxLongDuration(mContext, message);
            }
        } else {
            CtUtilityToast.MessageBoxLongDuration(mContext, R.string.msg_user_profile_file_write_error);
        }

        hideBusyProgressBar();
    }

    // ---------- listeners -------------

    private static StaticCallbackHandler sStaticCallbackHandler = null;

    /**
     * Turns the settings service's callbacks into UI updates on the handler's thread. It holds the
     * fragment weakly, so a collected fragment makes each message a no-op.
     */
    static class StaticCallbackHandler extends Handler {
        private WeakReference<FragmentUserProfilePage> mTarget = null;

        StaticCallbackHandler(FragmentUserProfilePage target) {
            mTarget = new WeakReference<FragmentUserProfilePage>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference means the fragment is gone, so the message is dropped.
            FragmentUserProfilePage target = mTarget.get();
            if (target != null) {
                if (msg.what == USER_PROFILE_INIT_COMPLETE_CALLBACK) {
                    CtUtilityLogger.d(TAG, "handleMessage, USER_PROFILE_INIT_COMPLETE_CALLBACK");
                    target.updateUserProfileInitCompleteUI();
                } else if (msg.what == USER_PROFILE_LIST_CHANGED_CALLBACK) {
                    CtUtilityLogger.d(TAG, "handleMessage, USER_PROFILE_LIST_CHANGED_CALLBACK");
                    target.updateUserProfileList();
                } else if (msg.what == USER_PROFILE_SELECTION_CALLBACK) {
                    CtUtilityLogger.d(TAG, "handleMessage, USER_PROFILE_SELECTION_CALLBACK");
                    target.updateUserProfileUI();
                } else if (msg.what == USER_PROFILE_EXPORT_CALLBACK) {
                    CtUtilityLogger.d(TAG, "handleMessage, USER_PROFILE_EXPORT_CALLBACK");
                    target.updateUserProfileExportUI((UserProfileSettings.ExportResult) msg.obj);
                }
            }
        }
    }

    /**
     * Drives the busy progress bar timeout; each createLayout replaces it.
     */
    private static StaticAppHandler sStaticAppHandler = null;

    /**
     * Handles the delayed show and hide messages for the busy bar, with the fragment held weakly
     * like the callback handler.
     */
    static class StaticAppHandler extends Handler {
        WeakReference<FragmentUserProfilePage> mTarget = null;

        StaticAppHandler(FragmentUserProfilePage target) {
            mTarget = new WeakReference<FragmentUserProfilePage>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentUserProfilePage target = mTarget.get();
            if (target != null) {
                switch (msg.what) {
                case MSG_SHOW_BUSY_PROGRESS_BAR:
                    target.showBusyProgressBar(SHOW_BUSY_PROGRESS_BAR_DURATION_3000);
                    break;

                case MSG_HIDE_BUSY_PROGRESS_BAR:
                    // Hides only when no other hide is still queued, so a later, longer timeout is
                    // not cut short.
                    if (!hasMessages(MSG_HIDE_BUSY_PROGRESS_BAR)) {
                        target.hideBusyProgressBar();
                    }
                    break;
                }
            }
        }
    }

    /**
     * The service calls these methods, possibly off the UI thread, and each one only posts a
     * message so the real work runs in StaticCallbackHandler.
     */
    private UserProfileSettings.Listener mUserProfileSettingsListener = new UserProfileSettings.Listener() {
        @Override
        public void updateUserProfileInitComplete() {
            sStaticCallbackHandler.sendEmptyMessage(USER_PROFILE_INIT_COMPLETE_CALLBACK);
        }

        @Override
        public void updateUserProfileList() {
            sStaticCallbackHandler.sendEmptyMessage(USER_PROFILE_LIST_CHANGED_CALLBACK);
        }

        @Override
        public void updateUserProfileSelection() {
            sStaticCallbackHandler.sendEmptyMessage(USER_PROFILE_SELECTION_CALLBACK);
        }

        @Override
        public void updateUserProfileExportResult(UserProfileSettings.ExportResult result) {
            // The ExportResult travels as msg.obj and is cast back in the handler.
            Message msg = Message.obtain(sStaticCallbackHandler, USER_PROFILE_EXPORT_CALLBACK, result);
            sStaticCallbackHandler.sendMessage(msg);
        }
    };

    /**
     * Reacts to selection changes coming from the grid itself, such as keyboard or focus
     * navigation. Each one after the first asks the service to switch profiles.
     */
    private AdapterView.OnItemSelectedListener mUserProfileItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            CtUtilityLogger.v(TAG, "onItemSelected:" + pos);

            // the first selection callback is ignored
            if (!mIsUserProfileViewInit) {
                mIsUserProfileViewInit = true;
            }
            else {
                // Uses the 5000 ms write timeout while the service applies the new profile.
                showBusyProgressBar(SHOW_BUSY_PROGRESS_BAR_DURATION_WRITE);
                mDeviceServices.userProfileSettings().setUserProfile(pos);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    // ---------- private static list -------------

    private static final int MSG_SHOW_BUSY_PROGRESS_BAR = 0;
    /**
     * MSG_* values go to StaticAppHandler and *_CALLBACK values go to StaticCallbackHandler, so an
     * equal number in both groups does not collide.
     */
    private static final int MSG_HIDE_BUSY_PROGRESS_BAR = 1;

    private static final int USER_PROFILE_INIT_COMPLETE_CALLBACK = 1;
    private static final int USER_PROFILE_LIST_CHANGED_CALLBACK = 2;
    private static final int USER_PROFILE_SELECTION_CALLBACK = 3;
    private static final int USER_PROFILE_EXPORT_CALLBACK = 4;

    /**
     * Request codes that onActivityResult uses to tell which launched activity returned.
     */
    private static final int AVATAR_PICKER_REQUEST_CODE = 80;
    private static final int PROFILE_IMPORT_REQUEST_CODE = 81;
    private static final int PROFILE_EXPORT_REQUEST_CODE = 82;

    /**
     * Held in mProfileAction to tell the shared name dialog what to do; showProfileNameDialog acts
     * on SAVE and EXPORT.
     */
    private enum PROFILE_ACTION {
        SAVE,
        DELETE,
        IMPORT,
        EXPORT
    };
}
