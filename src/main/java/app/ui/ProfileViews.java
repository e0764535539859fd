/*
 * Groups mutable references to the profile editor's widgets: name and email inputs with their
 * status text, and the invite controls with their group and language options. None is set here, so
 * each stays null until assigned elsewhere; the class has no logic.
 */
package app.ui;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

/** The views of the account panel's profile editor, kept while the panel is on screen. */
public final class ProfileViews {
    public TextView summaryText;
    public IconButton avatarButton;
    public EditText firstNameInput;
    public EditText lastNameInput;
    public EditText accountEmailInput;
    public IconButton updateEmailButton;
    public TextView emailStatusText;
    public IconButton generateInviteButton;
    public IconButton sendInviteButton;
    public EditText inviteEmailInput;
    public EditText groupNameInput;
    public Switch groupInviteSwitch;
    public EditText maxUsesInput;
    public Spinner inviteLanguageSpinner;
    public Switch autoFriendSwitch;
    public IconButton inviteGroupButton;
    public EditText inviteCodeInput;
    public EditText inviteLinkInput;
    public EditText landingLinkInput;
    public TextView inviteStatusText;
}
