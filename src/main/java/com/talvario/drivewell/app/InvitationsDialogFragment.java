/*
 * Shows one pending group invitation as a dialog, lets the user join or ignore it, and then
 * reopens itself for the rest. The arguments bundle carries a parcelable list; the head becomes
 * the current invitation and the tail is kept for the next dialog. Joining synchronises
 * invitations, checks the target is still offered, and may confirm, verify the group, leave the
 * current group, and then accept. Ignoring rejects. Each observer stores its Disposable in
 * mOnCloseDisposable so onPause can cancel in-flight work. The close helpers set the flags that
 * onDismiss reads to decide whether to chain.
 */
package com.talvario.drivewell.app;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.groups.GroupException;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.groups.Invitation;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.groups.Group;
import com.talvario.drivewell.types.groups.Relationship;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.squareup.picasso.Picasso;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class InvitationsDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnDismissListener {
	public static final String TAG = "InvitationsDialogFragment";
	public static final String INVITATIONS_BUNDLE_KEY = "INVITATIONS";

	DwApp mActivity;
	Model mModel;
	/**
	 * Invitations still to show after the current one; onDismiss passes this list to the next
	 * dialog, and the accept sync rebuilds it.
	 */
	ArrayList<Invitation> mInvitationRelationships = null;
	Invitation mCurrentInvitation;

	ViewGroup mFragmentLayout;

	int mStyle = STYLE_NORMAL;
	int mTheme = R.style.Base_Theme_AppCompat_Light_Dialog_Alert;

	int mFragmentTitle = 0;
	int mLayoutId = 0;

	/**
	 * Holds only the most recent subscription, since each onSubscribe below overwrites it; onPause
	 * disposes whatever is held.
	 */
	Disposable mOnCloseDisposable = null;

	/**
	 * Set by closeWithError; it stops onDismiss from opening the next invitation after a failure.
	 */
	boolean mWasErrorP = false;
	/**
	 * Set only when an accept completes; it likewise ends the chain, because the user now belongs
	 * to a group.
	 */
	boolean mJoinedGroupP = false;

	/**
	 * Builds the argument bundle this fragment requires; onDismiss also uses it to pass the
	 * remaining invitations to the next dialog.
	 */
	public static Bundle createInvitationArgument(ArrayList<Invitation> invitations) {
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(INVITATIONS_BUNDLE_KEY, invitations);
		return bundle;
	}

	public InvitationsDialogFragment() {
		mFragmentTitle = R.string.family_invitations_fragment_title;
		mLayoutId = R.layout.fragment_family_invitation;
		// Style and theme are applied in the constructor so they are in place before the dialog is
		// created.
		setStyle(mStyle, mTheme);
	}

	public static InvitationsDialogFragment newInstance() {
		return new InvitationsDialogFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		mInvitationRelationships = new ArrayList<>();

		// A missing key, a null list or an empty list all throw, so at least one invitation is
		// required before anything is shown.
		if (args.containsKey(INVITATIONS_BUNDLE_KEY)) {
			mInvitationRelationships = args.getParcelableArrayList(INVITATIONS_BUNDLE_KEY);
			if (mInvitationRelationships == null
					|| mInvitationRelationships.size() == 0) {
				throw new IllegalStateException("Can't display Invitation dialog with no data");
			}
		} else {
			throw new IllegalStateException("Can't display Invitation dialog with no data");
		}

		// Copying all but the head leaves exactly the invitations still to show after this one.
		mCurrentInvitation = mInvitationRelationships.get(0);
		mInvitationRelationships = new ArrayList<>(
				mInvitationRelationships.subList(1, mInvitationRelationships.size()));

		mActivity = (DwApp) getActivity();
		mModel = mActivity.getModel();

		// The title is set from a string resource id stored by the constructor.
		getDialog().setTitle(mFragmentTitle);
		getDialog().setOnDismissListener(this);

		RoundedImageView rimg_profile_photo =
				(RoundedImageView) mFragmentLayout.findViewById(R.id.rimg_profile_photo);
		TextView txt_member_name_abv =
				(TextView) mFragmentLayout.findViewById(R.id.txt_member_name_abv);

		// A photo URL shows the loaded image with a default placeholder; without one, the
		// inviter's abbreviated name is shown instead.
		if (mCurrentInvitation.getPhotoUrl() != null) {
			rimg_profile_photo.setVisibility(View.VISIBLE);
			txt_member_name_abv.setVisibility(View.GONE);

			Picasso.with(mActivity)
					.load(mCurrentInvitation.getPhotoUrl())
					.placeholder(R.drawable.photo_default)
					.into(rimg_profile_photo);
		} else {
			rimg_profile_photo.setVisibility(View.GONE);
			txt_member_name_abv.setVisibility(View.VISIBLE);

			String member_abv = GroupManager.getMemberAbv(mCurrentInvitation.getInviterProfile());
			txt_member_name_abv.setText(member_abv);
		}

		TextView txt_invitation_greeting =
				(TextView) mFragmentLayout.findViewById(R.id.txt_invitation_greeting);

		// API 24 and later read the colour through Context.getColor; older versions use the
		// deprecated Resources.getColor. The hex result is then formatted into the HTML greeting
		// string.
		String color = StringUtils.getColorHEXString(Build.VERSION.SDK_INT >= 24 ?
						mActivity.getColor(R.color.family_invitations_inviter_highlight_color) :
						mActivity.getResources().getColor(R.color.family_invitations_inviter_highlight_color),
				false);
		String text = mActivity.getResources().getString(R.string.family_invitations_greeting,
				color,
				mCurrentInvitation.getInviterName(),
				mCurrentInvitation.getNameOfGroup());
		// On N and later, fromHtml needs an explicit mode, and legacy mode is chosen; earlier
		// versions only have the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			txt_invitation_greeting.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
		else
			txt_invitation_greeting.setText(Html.fromHtml(text));

		Button but_join_group = (Button) mFragmentLayout.findViewById(R.id.but_join_group);
		but_join_group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupManager groupManager = GroupManager.get();
				// Joining starts with a fresh invitation sync, so the decision uses server state
				// and not the possibly stale list from the arguments.
				groupManager.synch(GroupManager.SynchType.INVITATIONS, getOnAcceptSynchObserver());
			}
		});

		// Handles the result of rejecting the current invitation. Success closes with a toast and
		// notifies group listeners. Failures close with an error, except a 404 GroupException.
		final Observer<Integer> deleteObserver = new Observer<Integer>() {
			@Override
			public void onSubscribe(Disposable d) {
				mOnCloseDisposable = d;
			}

			@Override
			public void onNext(Integer value) {
				mOnCloseDisposable = null;
			}

			@Override
			public void onError(Throwable e) {
				mOnCloseDisposable = null;
				String errorReason = "";

				if (e instanceof UnknownHostException){
					errorReason = mActivity.getResources().getString(R.string.family_error_no_network);
				} else if (e instanceof GroupException) {
					int responseCode = ((GroupException) e).getResponseCode();

					// A 404 means the invitation no longer exists, so the dialog closes without
					// setting mWasErrorP and the remaining invitations still chain on dismiss.
					if (responseCode == 404) {
						String dialogMessage = mActivity.getResources()
								.getString(R.string.family_invitations_reject_non_existent_invitation);
						mActivity.toast(TAG, dialogMessage, Toast.LENGTH_LONG);
						dismiss();
						return;
					}else {
						errorReason = mActivity.getResources().getString(R.string.family_error_generic_system);
					}
				}else{
					errorReason = mActivity.getResources().getString(R.string.family_error_generic_system);
				}

				String dialogMessage = mActivity.getResources()
						.getString(R.string.family_invitations_error_reject_invitation, errorReason);
				closeWithError(e, dialogMessage);
			}

			@Override
			public void onComplete() {
				closeWithSuccess(mActivity.getString(R.string.family_invitations_reject_invitation,
						mCurrentInvitation.getInviterName()));

				GroupManager.get().notifyGroupStatusChanged();
			}
		};

		TextView but_txt_ignore_invitation =
				(TextView) mFragmentLayout.findViewById(R.id.but_txt_ignore_invitation);
		// Rejection fires on ACTION_DOWN, and returning true consumes every touch event, so no
		// click listener runs; each new press sends another reject request.
		but_txt_ignore_invitation.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mCurrentInvitation.reject(deleteObserver);
				}
				return true;
			}
		});
	}

	/**
	 * Runs after the user confirms leaving their current group. If the target group exists, the
	 * current group is left and acceptance follows in the leave observer. If it does not, the
	 * dialog closes with a toast and no error flag, so later invitations still chain.
	 */
	private Observer<Boolean> getCheckTargetGroupExistsObserver(final Group groupToLeaveIfTargetExists) {
		return new Observer<Boolean>() {
			@Override
			public void onSubscribe(Disposable d) {
				mOnCloseDisposable = d;
			}

			@Override
			public void onError(Throwable e) {
				mOnCloseDisposable = null;
				String errorReason = "";

				if (e instanceof UnknownHostException){
					errorReason = mActivity.getResources().getString(R.string.family_error_no_network);
				}else{
					errorReason = mActivity.getResources().getString(R.string.family_error_generic_system);
				}

				String errorMessage = mActivity.getResources().getString(R.string.family_error_accepting_invitation,
						errorReason, mCurrentInvitation.getNameOfGroup());

				closeWithError(e, errorMessage);
			}

			@Override
			public void onComplete() {
			}

			@Override
			public void onNext(Boolean targetGroupExistsP) {
				mOnCloseDisposable = null;

				if (targetGroupExistsP) {
					GroupManager.get().leaveCurrentGroup(getOnLeaveGroupObserver(groupToLeaveIfTargetExists));
				} else {
					String dialogMessage = mActivity.getResources().getString(R.string.family_error_join_non_existent_group,
							mCurrentInvitation.getInviterName());
					mActivity.toast(TAG, dialogMessage, Toast.LENGTH_LONG);

					dismiss();
					return;
				}
			}
		};
	}

	/**
	 * Handles the fresh invitation sync started by the join button. It rebuilds the remaining list
	 * and checks whether the current invitation's group is still offered. It then asks for
	 * confirmation when the user already has a family group, and otherwise accepts directly.
	 */
	private Observer<GroupManager> getOnAcceptSynchObserver() {
		return new Observer<GroupManager>() {
			@Override
			public void onSubscribe(Disposable d) {
				mOnCloseDisposable = d;
			}

			@Override
			public void onNext(GroupManager value) {
				mOnCloseDisposable = null;

				int targetGroupId = mCurrentInvitation.getGroupToJoin().getId();

				boolean targetGroupExistsP = false;
				mInvitationRelationships = new ArrayList<>();
				List<Invitation> invitations = value.getInvitations();

				for (Invitation invitation : invitations) {
					int curGroupId = invitation.getGroupToJoin().getId();
					// Only invitations whose group id is above the target's are kept. For example,
					// with target 7 and fresh ids 3, 7 and 9, the remaining list becomes [9] and
					// the target counts as existing.
					if (curGroupId > targetGroupId) mInvitationRelationships.add(invitation);
					if (curGroupId == targetGroupId) targetGroupExistsP = true;
				}

				if (targetGroupExistsP) {
					Group existing = value.getFamilyGroup();
					if(existing != null) {
						showDeleteConfirmationDialog(existing);
					} else {
						mCurrentInvitation.accept(getOnAcceptInvitationObserver());
					}
				} else {
					// The target group is no longer offered, so the dialog closes without the
					// error flag and onDismiss chains to the list just rebuilt.
					String dialogMessage = mActivity.getResources().getString(R.string.family_error_join_non_existent_group,
							mCurrentInvitation.getInviterName());
					mActivity.toast(TAG, dialogMessage, Toast.LENGTH_LONG);
					dismiss();
					return;
				}
			}

			@Override
			public void onError(Throwable e) {
				mOnCloseDisposable = null;

				String errorReason = "";

				if (e instanceof UnknownHostException){
					errorReason = mActivity.getResources().getString(R.string.family_error_no_network);
				}else{
					errorReason = mActivity.getResources().getString(R.string.family_error_generic_system);
				}


				String errorMessage = mActivity.getResources().getString(R.string.family_error_accepting_invitation,
						errorReason, mCurrentInvitation.getNameOfGroup());

				closeWithError(e, errorMessage);
			}

			@Override
			public void onComplete() {
			}
		};
	}

	/**
	 * Asks before joining, because joining means leaving the existing family group; administrators
	 * get a different message from members. Confirming re-checks that the target group exists
	 * before anything is left. Cancelling closes only this confirmation, and the invitation dialog
	 * stays open.
	 */
	private void showDeleteConfirmationDialog(final Group existing) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.family_invitations_join_group_confirmation_dialog_title);

		if (GroupManager.get().isAdministratorP()) {
			builder.setMessage(R.string.family_invitations_join_group_confirmation_dialog_message_admin);
		} else {
			builder.setMessage(R.string.family_invitations_join_group_confirmation_dialog_message);
		}

		builder.setPositiveButton(R.string.family_invitations_join_group_confirmation_dialog_positive,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						int groupIdToCheck = mCurrentInvitation.getGroupToJoin().getId();
						GroupManager.get().testGroupExists(groupIdToCheck,
								getCheckTargetGroupExistsObserver(existing));
					}
				});

		builder.setNegativeButton(R.string.family_invitations_join_group_confirmation_dialog_negative,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});

		AlertDialog confirmation_dialog = builder.create();
		confirmation_dialog.show();
	}

	/**
	 * Runs while the current group is left. Completion accepts the invitation. Failure logs the
	 * group and closes with an error, worded as a delete failure for administrators and a leave
	 * failure otherwise.
	 */
	Observer<Boolean> getOnLeaveGroupObserver(final Group existing) {
		return new Observer<Boolean>() {
			@Override
			public void onSubscribe(Disposable d) {
				mOnCloseDisposable = d;
			}

			@Override
			public void onNext(Boolean value) {
			}

			@Override
			public void onError(Throwable e) {
				mOnCloseDisposable = null;

				String errorReason;

				if (e instanceof UnknownHostException){
					errorReason = mActivity.getResources().getString(R.string.family_error_no_network);
				}else{
					errorReason = mActivity.getResources().getString(R.string.family_error_generic_system);
				}

				String dialogMessage = null;

				if (GroupManager.get().isAdministratorP()) {
					dialogMessage = mActivity.getResources()
							.getString(R.string.family_error_delete_group, errorReason);
				} else {
					dialogMessage = mActivity.getResources()
							.getString(R.string.family_error_leave_group, errorReason, mCurrentInvitation.getInviterName());
				}

				if(e instanceof Exception) {
					CLog.e(TAG, "Failed to leave group, " + existing, ((Exception)e));
				} else {
					CLog.e(TAG, "Failed to leave group, " + existing + ": " + e.toString());
				}
				closeWithError(e, dialogMessage);
			}

			@Override
			public void onComplete() {
				mOnCloseDisposable = null;
				CLog.i(TAG, "Left group: " + existing);
				mCurrentInvitation.accept(getOnAcceptInvitationObserver());
			}
		};
	}

	/**
	 * Runs while the invitation is accepted. Completion marks the join, which ends the chain. It
	 * also asks for the family card to be shown, notifies group listeners and closes with a
	 * success toast.
	 */
	Observer<Relationship> getOnAcceptInvitationObserver() {
		return new Observer<Relationship>() {
			@Override
			public void onSubscribe(Disposable d) {
				mOnCloseDisposable = d;
			}

			@Override
			public void onNext(Relationship value) {

			}

			@Override
			public void onError(Throwable e) {
				mOnCloseDisposable = null;

				String errorReason = "";

				if (e instanceof UnknownHostException){
					errorReason = mActivity.getResources().getString(R.string.family_error_no_network);
				}else{
					errorReason = mActivity.getResources().getString(R.string.family_error_generic_system);
				}

				String dialogMessage = mActivity.getResources()
						.getString(R.string.family_error_accepting_invitation, errorReason, mCurrentInvitation.getNameOfGroup());
				closeWithError(e, dialogMessage);

			}

			@Override
			public void onComplete() {
				mOnCloseDisposable = null;
				mJoinedGroupP = true;
				GroupManager.get().setShouldShowFamilyCard(true);
				GroupManager.get().notifyGroupStatusChanged();

				closeWithSuccess(mActivity.getString(R.string.family_invitations_successfully_join,
						mCurrentInvitation.getNameOfGroup()));
			}
		};
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mFragmentLayout = (ViewGroup) inflater.inflate(mLayoutId, container, false);
		return mFragmentLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Disposing here cancels the pending request, so its callbacks cannot toast or dismiss
		// after the dialog is paused.
		if (mOnCloseDisposable != null) {
			mOnCloseDisposable.dispose();
		}
		mOnCloseDisposable = null;
		super.onPause();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dg) {
		super.onDismiss(dg);
		// The dialog reopens with the remaining list only when invitations are left and neither a
		// join nor an error closed it. For example, ignoring the first of three opens a new dialog
		// showing the second, with one left.
		if (mInvitationRelationships.size() > 0 && !mJoinedGroupP && !mWasErrorP) {
			mActivity.showFragment(InvitationsDialogFragment.TAG, createInvitationArgument(mInvitationRelationships));
		}
	}

	void closeWithSuccess(String message) {
		Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
		mOnCloseDisposable = null;
		dismiss();
	}

	/**
	 * Unlike closeWithSuccess, this sets mWasErrorP before dismissing, so onDismiss sees the flag
	 * and does not reopen for the next invitation.
	 */
	void closeWithError(Throwable e, String message) {
		if(e instanceof Exception) {
			CLog.e(TAG, e.toString(), (Exception)e);
		} else {
			CLog.e(TAG, e.toString());
		}
		Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
		mWasErrorP = true;
		mOnCloseDisposable = null;
		dismiss();
	}
}
