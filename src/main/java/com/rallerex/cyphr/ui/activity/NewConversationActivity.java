/*
 * Lets the user pick recipients for a new conversation by typing into a chip field that searches
 * stored contacts and, once the contacts permission is granted, the device address book. The user
 * then either opens a conversation with the chosen contacts or is offered an invitation for one
 * non-Cyphr address. Each query change cancels the running GetContactsTask and starts a new one;
 * its results replace the prospect list that backs the adapter. Choosing a local or new address
 * starts an e-mail lookup and sets waitingForAPICallResponse. onContactUpdate, received over the
 * bus between onResume and onPause, clears that flag and upgrades matching chips and rows to Cyphr
 * contacts or opens the invitation dialog. A 5000 ms handler callback hides the list spinner if no
 * update arrives.
 */
package com.rallerex.cyphr.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.ContactUpdatedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.GFError;
import com.rallerex.cyphr.model.Invite;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.ChipEditText;
import com.rallerex.cyphr.ui.list.NewConversationActivityArrayAdapter;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This is the Activity for creating a new Conversation.
 * Every action needs to happen within 5000ms, otherwise the spinner is hidden.
 *
 */
public class NewConversationActivity extends GFActivity implements AdapterView.OnItemClickListener, ChipEditText.ChipsEditTextListener {

    private ChipEditText contactSearchEditText;
    private ListView returnedContactsListView;
    /**
     * The same list instance is handed to the adapter in onCreate, so it must be changed in place
     * (clear, addAll, set) and then followed by notifyDataSetChanged; replacing the reference
     * would leave the adapter showing the old list.
     */
    private ArrayList<ContactViewModel> conversationProspectList;
    private NewConversationActivityArrayAdapter returnedContactsArrayAdapter;
    private TextView createButtonTextView;
    /**
     * Intent extra keys that startConversationActivity uses to hand the new conversation id, and a
     * flag marking it as new, to HistoryActivity.
     */
    public static String NEW_CONVERSATION = "newConv";
    public static String CONVERSATION_ID = "convId";
    private LinearLayout noMatchesLinearLayout;
    private AlertDialog mDialog;
    /**
     * Set when an e-mail lookup is started and cleared by onContactUpdate; while it is true,
     * onChipsChange keeps the create button disabled.
     */
    private boolean waitingForAPICallResponse = false;
    /**
     * The search most recently started by onQueryChange, kept so the next query can cancel it
     * before launching its own.
     */
    private AsyncTask<CharSequence, Void, ArrayList<ContactViewModel>> asyncTask;
    private MainControllerInterface mainController;
    /**
     * Request code sent with the READ_CONTACTS permission request made in onCreate.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GFLog.log("startup check","NewConversation activity oncreate");

        setContentView(R.layout.activity_newconversation);
        setGeneralActionBar();
        mainController = ((GFApplication) getApplication()).getController();
        conversationProspectList = new ArrayList<>();
        returnedContactsArrayAdapter = new NewConversationActivityArrayAdapter(this, conversationProspectList);

        contactSearchEditText = (ChipEditText) findViewById(R.id.newconversation_activity_contacts_search_edittext);
        returnedContactsListView = (ListView) findViewById(R.id.newconversation_activity_returned_contacts_listview);
        noMatchesLinearLayout = (LinearLayout) findViewById(R.id.newconversation_activity_no_matching_contacts_view);
        returnedContactsListView.setAdapter(returnedContactsArrayAdapter);
        // The result list stays hidden until a search returns matches; setEmptyViewVisible toggles
        // it against the "no matches" view.
        returnedContactsListView.setVisibility(View.GONE);
        returnedContactsListView.setOnItemClickListener(this);
        contactSearchEditText.setChipsChangeListener(this);
        // When the permission is missing it is requested here. Every search re-checks it in
        // onQueryChange, so the address book is queried only after the permission has been
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_ASK_PERMISSIONS);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_ASK_PERMISSIONS);

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_conversation_bar, menu);
        // The create item uses a custom action view, so clicks reach the listeners set on that
        // view's children rather than the menu item itself. The item listener just returns false.
        final MenuItem create = menu.findItem(R.id.new_conversation_create);
        create.setActionView(R.layout.create_action_bar);
        create.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return false;
            }
        });

        TextView actionLabel = (TextView) create.getActionView().findViewById(R.id.createactionbar_label);
        actionLabel.setText(getString(R.string.new_conv_activity_title));

        // this relative layout contains the "Create" text view
        RelativeLayout createButtonHolderRelativeLayout = (RelativeLayout) create.getActionView().findViewById(R.id.createactionbar_create_button_layout);
        createButtonTextView = (TextView) create.getActionView().findViewById(R.id.createactionbar_create_button_textview);
        // Starts disabled because onChipsChange skips the button while createButtonTextView is
        // still null; the call at the end of this method then sets the real state.
        createButtonTextView.setEnabled(false);

        createButtonHolderRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Applies the same rule as onChipsChange, without the pending-lookup check.
                // Example: chips [Cyphr A, Cyphr B] open a conversation, a single [Local C] opens
                // the invitation flow, and [Cyphr A, Local C] does nothing.
                int nonCyphrContactsAdded = 0;
                List<ContactViewModel> addedContacts = contactSearchEditText.getChips();
                for (ContactViewModel c : addedContacts) {
                    if (!c.contactType.equals(ContactType.CYPHR)) {
                        nonCyphrContactsAdded++;
                    }
                }
                if (addedContacts.size() > 0 && nonCyphrContactsAdded == 0) {
                    startConversationActivity(addedContacts);
                } else if (addedContacts.size() == 1 && nonCyphrContactsAdded == 1) {
                    startInvitationActivity(addedContacts.get(0));
                }

            }
        });


        // The title label acts as a back button.
        actionLabel.findViewById(R.id.createactionbar_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Sets the initial enabled state of the create button.
        onChipsChange();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // When the tapped prospect is a Cyphr contact whose only conversation is invite-only,
        // nothing is added. Otherwise it becomes a chip and the list is hidden. For local and new
        // addresses, the call below also starts an e-mail lookup.
        ContactViewModel conversationProspect = returnedContactsArrayAdapter.getItem(position);
        if (!showInvitationDialogIfNecessary(conversationProspect)) {
            contactSearchEditText.addChip(conversationProspect);
            returnedContactsListView.setVisibility(View.GONE);
        }
    }

    // Returns true if the Cyphr contact's only conversation is invite-only.
    // For local and new contacts, starts a lookup by e-mail and returns false.
    private boolean showInvitationDialogIfNecessary(ContactViewModel contactViewModel) {
        switch (contactViewModel.getContactType()) {
            case LOCAL:
            case NEW: {
                // The lookup runs asynchronously. Its answer is applied in onContactUpdate, which
                // clears the waiting flag again.
                GFLog.log("NewConv", "conversationProspect.getUserName())");
                GFLog.log("NewConv", contactViewModel.getUserName());
                mainController.getContactMgMtUI().fetchContactWithEmail(contactViewModel.getUserName());
                waitingForAPICallResponse = true;
                return false;
            }
            // A Cyphr contact that has no conversations, or more than one, breaks out and returns
            // false, like the INVITED type, which matches no case.
            case CYPHR: {
                Contact contact = Contact.getContactByUserName(mainController, contactViewModel.getUserName());
                if (contact.getConversations() != null && contact.getConversations().size() == 1) {
                    if (contact.getConversations().get(0).hasInviteOnly()) {
                        return true;
                    }
                }
            }
            break;
        }
        return false;
    }

    @Override
    protected void handleError(GFError gfError) {
        // Failures of the e-mail and id contact lookups are swallowed here, so a lookup for an
        // address that is not a Cyphr user raises no general error handling; every other error
        // goes to the superclass.
        if (gfError.getErrorId() != GFError.GFErrorID.CONTACT_GET_BY_EMAIL_ERROR) {
            if (gfError.getErrorId() != GFError.GFErrorID.CONTACT_GET_BY_ID_ERROR) {
                super.handleError(gfError);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration must stay paired with the unregister in onPause so bus events are delivered
        // only while the activity is in the foreground.
        GFApplication.getInstance().getController().getBus().register(this);
        // Initialize the invitation dialog
        for (ContactViewModel contactViewModel : contactSearchEditText.getChips()) {
            // Only the first non-Cyphr chip is looked up again. This re-opens the invitation flow
            // for it after the dialog was dismissed in onPause.
            if (contactViewModel.getContactType() != ContactType.CYPHR) {
                showInvitationDialogIfNecessary(contactViewModel);
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        GFApplication.getInstance().getController().getBus().unregister(this);
        // dismiss does not fire the cancel listener, so the chip the dialog was about is kept and
        // can be asked about again on resume.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onChipsChange() {
        // Stays true only when the menu has not been created yet, and is then unused. Once the
        // button exists, it is enabled for one non-Cyphr chip alone or for one or more chips that
        // are all Cyphr, and never while a lookup is pending. Example: two chips with one local
        // gives size 2 and count 1, so the button is disabled.
        boolean enable = true;
        int nonCyphrContactsAdded = 0;
        List<ContactViewModel> addedContacts = contactSearchEditText.getChips();
        for (ContactViewModel c : addedContacts) {
            if (!c.contactType.equals(ContactType.CYPHR)) {
                nonCyphrContactsAdded++;
            }
        }
        GFLog.log("NewConv","Total size of addedContactList "+String.valueOf(addedContacts.size()));
        GFLog.log("NewConv","Number of non Cyphr Contacts: "+String.valueOf(nonCyphrContactsAdded));
        if (createButtonTextView != null) {
            enable = false;
            if (!waitingForAPICallResponse && ((addedContacts.size() == 1 && nonCyphrContactsAdded == 1) || (addedContacts.size() > 0 && nonCyphrContactsAdded == 0))) {
                enable = true;
            }
            createButtonTextView.setEnabled(enable);
            createButtonTextView.setTextColor(getResources().getColor(enable ? R.color.white : R.color.new_activity_create_button_disabled_text_color));
        }
    }

    @Override
    public void onQueryChange(@Nullable String query) {
        // An empty query clears and hides the results instead of searching, so neither the list
        // nor the "no matches" view is shown.
        if (TextUtils.isEmpty(query)) {
            conversationProspectList.clear();
            returnedContactsArrayAdapter.notifyDataSetChanged();
            noMatchesLinearLayout.setVisibility(View.GONE);
            returnedContactsListView.setVisibility(View.GONE);
        } else {
            // Cancel the previous search before starting a new one
            if (asyncTask != null) {
                // A cancelled AsyncTask delivers no onPostExecute, so a slower earlier search
                // cannot overwrite the results of the newer query.
                boolean cancelled = asyncTask.cancel(true);
                GFLog.log("NewConv", "task cancelled " + cancelled);
            }

            // Sampled at each query, so granting the permission mid-session makes later searches
            // include the address book.
            boolean hasPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
            asyncTask = new GetContactsTask(hasPermissions).execute(query);
        }
    }

    @Subscribe
    public void onContactUpdate(ContactUpdatedEvent event) {
        String busUsername = event.getUserName();
        Boolean busUsernameVerificationSuccess = event.isUserNameValidated();
        // Events without both a user name and a verification result are ignored and leave the
        // waiting flag set.
        if (busUsername == null || busUsernameVerificationSuccess == null) {
            return;
        }
        waitingForAPICallResponse = false;
        GFLog.log("NewConv",busUsername + "\n" + busUsernameVerificationSuccess);
        // The name is matched case-insensitively in the list. It may be a chip, a result row, both
        // or neither, and each match is updated separately.
        ContactViewModel contactInList = findContactViewModelInList(busUsername, conversationProspectList);
        ContactViewModel addedContact = contactSearchEditText.getChip(busUsername);
        if (addedContact != null) {
            updatedSelectedContactFromBus(busUsername, addedContact, busUsernameVerificationSuccess);
            noMatchesLinearLayout.setVisibility(View.GONE);
            returnedContactsListView.setVisibility(View.GONE);
        }
        if (contactInList != null) {
            updateContactReturnedInListFromBus(busUsername, contactInList, busUsernameVerificationSuccess);
            // A reply for a listed row ends the spinner and cancels the pending 5000 ms hide
            // callback, since it is no longer needed.
            returnedContactsArrayAdapter.setShowProgress(false);
            handler.removeCallbacks(hideSpinnerRunnable);
            returnedContactsArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Searches off the main thread and returns the matches. The UI steps in onPreExecute and
     * onPostExecute run on the main thread, around doInBackground.
     */
    private class GetContactsTask extends AsyncTask<CharSequence, Void, ArrayList<ContactViewModel>>{
        private CharSequence text;
        private boolean searchInContacts;

        public GetContactsTask(boolean searchInContacts) {
            this.searchInContacts = searchInContacts;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            returnedContactsArrayAdapter.setShowProgress(true);
            // Removing before posting leaves a single hide callback, timed from the most recent
            // search.
            handler.removeCallbacks(hideSpinnerRunnable);
            handler.postDelayed(hideSpinnerRunnable, 5000);
        }

        @Override
        protected ArrayList<ContactViewModel> doInBackground(CharSequence... params) {
            ArrayList<ContactViewModel> foundContactsViewModel = new ArrayList<>();
            // Checked only once at the start. A task cancelled later still runs its queries, but
            // its result is dropped because onPostExecute is not called.
            if(!isCancelled()) {
                text = params[0];
                GFLog.log("Text Changed", "Task start  " + text);
                String searchString = text.toString();
                // Builds a LIKE prefix pattern that uses '|' as the escape character. The pattern
                // is bound as a parameter, so quotes stay as typed. A literal % is escaped, then a
                // trailing % is added. Example: a%b becomes a|%b, then a|%b%.
                searchString = searchString.replace("%","|%");
                searchString = searchString + "%";
                foundContactsViewModel.addAll(getLocalMatchingContactViewModels(searchString,searchInContacts));
                boolean enteredEmailIsSubstring = false;
                for (ContactViewModel c : foundContactsViewModel){
                    if (c.getUserName().toLowerCase(Locale.getDefault()).contains(text.toString().toLowerCase(Locale.getDefault()))) {
                        if (c.getContactType() == ContactType.CYPHR) {
                            enteredEmailIsSubstring = true;
                        }
                    }
                }
                // A complete, well-formed address with no matching Cyphr contact is offered as a
                // NEW prospect, and its lookup starts right away so the row can turn into a Cyphr
                // contact when the reply arrives.
                if (Patterns.EMAIL_ADDRESS.matcher(text).matches() && !enteredEmailIsSubstring) {
                    ContactViewModel qualifiedEmail = new ContactViewModel(ContactType.NEW, text.toString(), "");
                    foundContactsViewModel.add(qualifiedEmail);
                    mainController.getContactMgMtUI().fetchContactWithEmail(text.toString());
                }
            }
            return foundContactsViewModel;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactViewModel> result) {
            super.onPostExecute(result);
            conversationProspectList.clear();
            conversationProspectList.addAll(result);
            // Duplicates and the current user are removed first. Sorting afterwards restores a
            // stable order, because purgeDuplicates rebuilds the list from a HashSet.
            purgeDuplicates();
            Collections.sort(conversationProspectList);
            returnedContactsArrayAdapter.notifyDataSetChanged();
            setEmptyViewVisible(conversationProspectList.isEmpty());
        }
    }

    /**
     * visible refers to the "no matches" view: true shows it and hides the list, false does the
     * opposite.
     */
    private void setEmptyViewVisible(boolean visible) {
        returnedContactsListView.setVisibility(visible ? View.GONE : View.VISIBLE);
        noMatchesLinearLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Used only for adding new contacts
    private void startInvitationActivity(ContactViewModel conversationProspect) {
        // An address that already has an invite gets the dialog showing the invite date; any other
        // address gets the send-invite dialog.
        if (mainController.getContactMgMtUI().isContactInvited(conversationProspect.getUserName())) {
            showAlreadyInvitedDialog(conversationProspect);
        } else {
            showInvitationDialog(conversationProspect);
        }
    }

    /**
     * Returns the first entry whose user name equals contactName ignoring case, or null when the
     * name is null or nothing matches.
     */
    private ContactViewModel findContactViewModelInList(String contactName, List<ContactViewModel> contactViewModelList) {
        ContactViewModel result = null;

        if (contactName != null) {
            for (ContactViewModel contact : contactViewModelList) {
                if (contact.getUserName().equalsIgnoreCase(contactName)) {
                    result = contact;
                    break;
                }
            }
        }

        return result;
    }

    private void updatedSelectedContactFromBus(String busUsername, ContactViewModel selectedContact, boolean verificationSuccess) {
        ContactViewModel returnedCyphrContactViewModel;
        Contact returnedCyphrContact;
        // Only LOCAL and NEW chips are affected. A verified address replaces the chip with a CYPHR
        // model built from the stored contact. An unverified one opens the invitation flow and
        // writes the same model back into the chip. CYPHR and INVITED chips are left alone.
        switch (selectedContact.getContactType()) {
            case LOCAL:
                if (verificationSuccess) {
                    GFLog.log("NewConv","Contact type is local and broadcast verification success was true");
                    GFLog.log("NewConv","Before we'd start a new conversation with the local contact that turned out to be a Cyphr User");
                    returnedCyphrContact = Contact.getContactByUserName(mainController, busUsername);
                    returnedCyphrContactViewModel = new ContactViewModel(ContactType.CYPHR, returnedCyphrContact.getUserName(), returnedCyphrContact.getDisplayName());
                    contactSearchEditText.updateChip(busUsername, returnedCyphrContactViewModel);
                } else {
                    //This will kick off an invitation activity
                    GFLog.log("NewConv","Contact type is local and broadcast verification success was false");
                    startInvitationActivity(selectedContact);
                    GFLog.log("NewConv","Before this would kick off an invitation activity");
                    contactSearchEditText.updateChip(busUsername, selectedContact);
                }

                break;


            case NEW:

                if (verificationSuccess) {
                    GFLog.log("NewConv","Contact type is new and broadcast verification success was true");
                    returnedCyphrContact = Contact.getContactByUserName(mainController, busUsername);
                    returnedCyphrContactViewModel = new ContactViewModel(ContactType.CYPHR, returnedCyphrContact.getUserName(), returnedCyphrContact.getDisplayName());
                    contactSearchEditText.updateChip(busUsername, returnedCyphrContactViewModel);
                    GFLog.log("NewConv", "ViewModel contact should now have Cyphr logo ");
                } else {
                    startInvitationActivity(selectedContact);

                    contactSearchEditText.updateChip(busUsername, selectedContact);
                    GFLog.log("NewConv","Should say send cyphr invite or somesuch");
                }

                break;

            default:
                break;
        }
    }

    private void updateContactReturnedInListFromBus(String busUsername, ContactViewModel listContact, boolean verificationSuccess) {
        ContactViewModel returnedCyphrContactViewModel;
        Contact returnedCyphrContact;
        // indexOf relies on equals, which ContactViewModel does not override, so this finds the
        // very instance returned by findContactViewModelInList.
        int listContactPosition = conversationProspectList.indexOf(listContact);

        // A failed verification leaves the row as it was. A successful one swaps in a CYPHR model
        // in the same position, and onContactUpdate then refreshes the adapter.
        if (verificationSuccess) {
            returnedCyphrContact = Contact.getContactByUserName(mainController, busUsername);
            returnedCyphrContactViewModel = new ContactViewModel(ContactType.CYPHR, returnedCyphrContact.getUserName(), returnedCyphrContact.getDisplayName());
            conversationProspectList.set(listContactPosition, returnedCyphrContactViewModel);
        }
    }

    // For conversation prospects that were succesfully verified as having a Cyphr email address
    private void startConversationActivity(List<ContactViewModel> contacts) {
        ArrayList<Contact> contactList = new ArrayList<>();
        for (ContactViewModel contactViewModel : contacts) {
            // Each chip is resolved to its stored contact by user name, and the conversation
            // created from them supplies the id passed on below.
            contactList.add(Contact.getContactByUserName(mainController, contactViewModel.userName));
        }
        long convId  = mainController.getConversationMgMtUI().initConversationWithContacts(contactList).getId();
        Intent intent = new Intent(getBaseContext(), HistoryActivity.class);
        intent.putExtra("MainScreen", HistoryActivity.MainActivityScreens.CONVERSATION_SCREEN);
        intent.putExtra(CONVERSATION_ID, convId);
        intent.putExtra(NEW_CONVERSATION, true);
        // The new conversation screen replaces the whole task, and finish removes this activity as
        // well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int shareTypeInt = getIntent().getIntExtra(ShareDialogActivity.SHARE_TYPE, -1);
        ArrayList<String> sharedData = getIntent().getStringArrayListExtra(ShareDialogActivity.SHARE_DATA);
        // Share extras are forwarded only when both a share type other than -1 and a data list
        // were passed in. Example: a type without data forwards nothing.
        if (getIntent().getIntExtra(ShareDialogActivity.SHARE_TYPE, -1)!=-1 && sharedData!=null) {
            intent.putExtra(ShareDialogActivity.SHARE_TYPE, shareTypeInt);
            intent.putStringArrayListExtra(ShareDialogActivity.SHARE_DATA, sharedData);
        }
        startActivity(intent);
        finish();
    }

    private void showInvitationDialog(final ContactViewModel contactModel) {
        // mDialog is shared with showAlreadyInvitedDialog, so at most one of the two dialogs is on
        // screen at a time.
        if (mDialog != null && mDialog.isShowing()) {
            //don't need to show invitation dialog if a dialog is already showing
            return;
        }

        // Captured when the dialog is built. Every way of closing it removes the chip only if the
        // address was a chip at that moment.
        final boolean contactAdded = contactSearchEditText.containsChip(contactModel.getUserName());

        AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);

        builder.setView(getLayoutInflater().inflate(R.layout.dialog_invite, null));

        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.invitation_dialog_send_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (contactAdded) {
                    contactSearchEditText.removeChip(contactModel);
                }
                MainControllerInterface mainController = ((GFApplication) getApplication()).getController();
                // Sending creates a stored contact for the address and sends the invite to it. The
                // chip is removed first, so the create button reflects the remaining chips.
                Contact contact = mainController.getContactMgMtUI().newContact(contactModel.getUserName());
                mainController.getConversationMgMtUI().sendInviteToContact(contact);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (contactAdded) {
                    contactSearchEditText.removeChip(contactModel);
                }
                dialog.dismiss();
            }
        });
        mDialog = builder.create();
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (contactAdded) {
                    contactSearchEditText.removeChip(contactModel);
                }
            }
        });

        mDialog.show();
        // The dialog's views exist only after show, so the text is looked up and filled in
        // afterwards. The address is shown in bold inside the prompt string.
        TextView dialogTextView = (TextView) mDialog.findViewById(R.id.dialog_invite_text);
        dialogTextView.setText(Html.fromHtml(getString(R.string.invitation_activity_initial_prompt, "<b>" + contactModel.getUserName() + "</b>")));
    }

    private void showAlreadyInvitedDialog(final ContactViewModel contactModel) {
        if (mDialog != null && mDialog.isShowing()) {
            //don't need to show invitation dialog if a dialog is already showing
            return;
        }

        AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);

        mDialog = builder.setView(getLayoutInflater().inflate(R.layout.dialog_invite, null)).setCancelable(true).setPositiveButton(getString(R.string.changedisplayname_activity_ok_button_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Whether confirmed or cancelled, the chip for the already-invited address is
                // always removed, since it cannot be used to create anything.
                contactSearchEditText.removeChip(contactModel);

                dialog.dismiss();
            }
        }).create();
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                contactSearchEditText.removeChip(contactModel);
            }
        });

        mDialog.show();
        TextView dialogTextView = (TextView) mDialog.findViewById(R.id.dialog_invite_text);
        Invite invite = mainController.getContactMgMtUI().getInviteForContact(contactModel.getUserName());
        // The invite's timestamp is formatted as a short date in the default locale and inserted
        // into the prompt after the bold address.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        String dateText = dateFormat.format(invite.getTimestamp());
        dialogTextView.setText(Html.fromHtml(getString(R.string.invitation_activity_final_prompt, "<b>" + contactModel.getUserName() + "</b>", dateText)));
        dialogTextView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    ///// BEGIN: Handling contact retrieval from local storage /////
    public enum ContactType {CYPHR, LOCAL, NEW, INVITED}

    /**
     * One row or chip: a user name (the e-mail address), an optional display name and the source
     * type. Equality is by identity.
     */
    public static class ContactViewModel implements Comparable<ContactViewModel> {
        private ContactType contactType;
        private String userName;
        private String displayName;

        public ContactViewModel(ContactType cContactType, String cUsername, String cDisplayname) {
            this.contactType = cContactType;
            this.userName = cUsername;
            this.displayName = cDisplayname;
        }

        public ContactViewModel() {}

        public String getUserName() {
            return this.userName;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public ContactType getContactType() {
            return this.contactType;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setContactType(ContactType contactType) {
            this.contactType = contactType;
        }

        @Override
        public int compareTo(@NonNull ContactViewModel another) {
            // Sorts first by type in enum order CYPHR, LOCAL, NEW, INVITED, then by user name,
            // case-sensitively. Example: LOCAL against CYPHR gives 1 - 0 = 1, so Cyphr contacts
            // come first.
            if (!contactType.equals(another.contactType)) {
                return contactType.ordinal() - another.contactType.ordinal();
            } else {
                return userName.compareTo(another.userName);
            }
        }
    }

    private List<ContactViewModel> getLocalMatchingContactViewModels(String pattern, boolean searchInContacts) {
        // Collects addresses already covered so the address book search skips them: the current
        // user's name and each synced contact's lowercased user name.
        Set<String> uniqueEmails = new HashSet<>();
        uniqueEmails.add(User.getCurrentUser(mainController).getUserName());
        List<Contact> matchedContacts = mainController.getContactMgMtUI().getContactsMatchingPattern(pattern);
        // A null result from the contact store is treated as no matches.
        if (matchedContacts ==null) {
            matchedContacts = new ArrayList<>();
        }
        List<ContactViewModel> matchedContactViewModels = new ArrayList<>();
        for(Contact c:matchedContacts) {
            // Only synced stored contacts are offered as Cyphr prospects; contacts in any other
            // sync state are left out.
            if(c.getSyncStateEnum() ==SyncState.SYNCHED) {
                matchedContactViewModels.add(new ContactViewModel(ContactType.CYPHR, c.getUserName(), c.getDisplayName()));
                uniqueEmails.add(c.getUserName().toLowerCase());
            }
        }
        if (searchInContacts) {
            matchedContactViewModels.addAll(getMatchingEmailAddresses(pattern, uniqueEmails));
        }
        return matchedContactViewModels;
    }


    private List<ContactViewModel> getMatchingEmailAddresses(String pattern, Set<String> uniqueEmails) {
        ContentResolver cr = this.getContentResolver();

        final String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.DATA1,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID
        };
        // Rows whose display name holds no @ sort first (1 before 2), then by display name, then
        // by e-mail address case-insensitively.
        final String order = "CASE WHEN "
                + ContactsContract.Contacts.DISPLAY_NAME
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.Contacts.DISPLAY_NAME
                + ", "
                + ContactsContract.CommonDataKinds.Email.DATA
                + " COLLATE NOCASE";
        // The same prefix pattern is bound twice, matching either the e-mail address or the
        // primary display name, with | declared as the escape character to match doInBackground.
        final String filter = ContactsContract.CommonDataKinds.Email.DATA1 + " LIKE ? ESCAPE '|'" + " OR " + ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " LIKE ? ESCAPE '|'";
        final String[] patterArg= new String[]{pattern, pattern};
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, patterArg, order);
        List<ContactViewModel> matchedContacts = new ArrayList<>();
        if (cur.moveToFirst()) {
            do {
                String email = cur.getString(3);
                // Rows whose data is not a well-formed address are skipped. Set.add returns false
                // for an address already seen (lowercased), which drops repeats, synced Cyphr
                // contacts and the current user.
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches() && uniqueEmails.add(email.toLowerCase())) {
                    // A display name identical to the address is stored as null.
                    String displayName = cur.getString(1).equals(email) ? null : cur.getString(1);
                    matchedContacts.add(new ContactViewModel(ContactType.LOCAL, email, displayName));
                }
            } while (cur.moveToNext());
        }
        cur.close();
        return matchedContacts;
    }

    private void purgeDuplicates() {
        Set<String> noDuplicateStringsAllowed = new HashSet<>();
        Set<ContactViewModel> noDuplicateContactsAllowed = new HashSet<>();
        // Entries are dropped when their user name matches a chip exactly or an earlier entry, or
        // when it equals the current user ignoring case.
        String userName = User.getCurrentUser(mainController).getUserName().toLowerCase();
        for (ContactViewModel c : contactSearchEditText.getChips()) {
            noDuplicateStringsAllowed.add(c.getUserName());
        }
        for (ContactViewModel c : conversationProspectList) {
            // The add call both tests and records the name, so the first entry for a name is kept
            // and later ones are dropped.
            if (noDuplicateStringsAllowed.add(c.getUserName()) && !userName.equals(c.getUserName().toLowerCase())) {
                noDuplicateContactsAllowed.add(c);
            }
        }
        conversationProspectList.clear();
        conversationProspectList.addAll(noDuplicateContactsAllowed);
    }

    /**
     * Created with the activity on the main thread, so hideSpinnerRunnable runs on that thread and
     * may touch the adapter.
     */
    Handler handler = new Handler();

    /**
     * Posted with a 5000 ms delay by each search. It turns the spinner off only if it is still
     * showing, for example when no contact update arrived for a listed row.
     */
    private Runnable hideSpinnerRunnable = new Runnable() {
        @Override
        public void run() {
            if (returnedContactsArrayAdapter.isShowProgress()) {
                returnedContactsArrayAdapter.setShowProgress(false);
                returnedContactsArrayAdapter.notifyDataSetChanged();
            }
        }
    };

}
