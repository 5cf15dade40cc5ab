/*
 * Handles a tap on an account row's enabled checkbox. It finds the row's index in the Accounts
 * list view, writes the new state into slot 7 of the matching AppCore.accounts entry and, when an
 * account is disabled, moves the active flag (slot 1) so that an enabled account takes over. It
 * reads and writes the shared AppCore.accounts list and reaches the live screen through
 * Accounts.instance, doing nothing when that screen is gone. Each path that stores a change ends
 * with Accounts.refreshList(0), so SpecialAdapter redraws every row from the updated entries.
 */
package com.velterel.mizucall;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import app.ui.AppCore;

public final class AccountCheckBoxListener implements View.OnClickListener
{
    @Override
    public final void onClick(View view)
    {
        try
        {
            AppCore.getInstance().log(2, "EVENT, accounts SpecialAdapter enabled checkbox onclick");

            // The cast holds because SpecialAdapter attaches this listener to the row's
            // checkbox_account view.
            CheckBox chkBox=(CheckBox)view;

            if (Accounts.instance != null)
            {
                ListView lv = Accounts.instance.getListView();

                if (lv != null)
                {
                    // The row index equals the index into AppCore.accounts, because populateList
                    // adds one row per entry in list order; a view the list does not know gives -1
                    // and fails the range check below.
                    final int position = lv.getPositionForView(chkBox);

                    if ((AppCore.accounts != null) && (AppCore.accounts.size() > position) && (position >= 0))
                    {
                        // By the time onClick runs the box has already toggled, so isChecked is
                        // the state the user asked for, and false means a request to disable.
                        boolean thisValue = chkBox.isChecked();

                        if (! thisValue)
                        {
                            // With fewer than two accounts the only one may not be disabled, so
                            // the box is put back to checked and nothing is stored.
                            if (AppCore.accounts.size() < 2)
                            {
                                Accounts.instance.showToast(Accounts.instance.getResources().getString(R.string.acc_warn_disable));

                                // Undoes the toggle the click already made, so the box again
                                // matches slot 7.
                                chkBox.setChecked(true);

                                return;
                            }

                            // Keeps the box in line with the "false" written to slot 7 on the next
                            // line.
                            chkBox.setChecked(false);
                            AppCore.accounts.get(position).set(7, Boolean.toString(false));

                            boolean setActive = false;

                            // A disabled account may not stay active, so its active flag is
                            // cleared and setActive records that another entry must take over.
                            if (AppCore.accounts.get(position).get(1).equals("true"))
                            {
                                AppCore.accounts.get(position).set(1, Boolean.toString(false));

                                setActive = true;
                            }

                            if (setActive)
                            {
                                //make a non-disabled account active:
                                for (int i = 0; i < AppCore.accounts.size(); i++)
                                {
                                    // The clicked entry's slot 7 was just set to "false", so this
                                    // search skips it and picks the first other enabled entry.
                                    // Example: A active and enabled, B disabled, C enabled;
                                    // unchecking A makes C the active account.
                                    if (AppCore.accounts.get(i).get(7).equals("true"))
                                    {
                                        //we found the one that was enabled
                                        AppCore.accounts.get(i).set(1, Boolean.toString(true));
                                        Accounts.markChanged(Accounts.instance);

                                        Accounts.instance.showToast(Accounts.instance.getResources().getString(R.string.acc_must_enabled));

                                        AppCore.getInstance().log(2, "EVENT, accounts SpecialAdapter enabled checkbox set to_1: " + Boolean.toString(thisValue) + " for account: " + AppCore.accounts.get(position).get(6) + " - " + AppCore.accounts.get(position).get(0));

                                        Accounts.instance.refreshList(0);

                                        return;
                                    }
                                }
                            }

                            // Reached when the disabled account was not active, or when no enabled
                            // entry could take over; it checks whether any entry is still enabled.
                            int foundAnEnabledAccount = 0;

                            for (int i = 0; i < AppCore.accounts.size(); i++)
                            {
                                if (AppCore.accounts.get(i).get(7).equals("true"))
                                {
                                    foundAnEnabledAccount = 1;
                                    break;
                                }
                            }

                            if (foundAnEnabledAccount == 0)
                            {
                                //this happens when no other account is enabled

                                for (int i = 0; i < AppCore.accounts.size(); i++)
                                {
                                    // No entry is left enabled, so the first entry other than the
                                    // clicked one (index 0, or index 1 when row 0 was clicked) is
                                    // enabled and made active instead.
                                    if (i != position)
                                    {
                                        AppCore.accounts.get(i).set(1, Boolean.toString(true));
                                        AppCore.accounts.get(i).set(7, Boolean.toString(true));
                                        Accounts.markChanged(Accounts.instance);

                                        Accounts.instance.showToast(Accounts.instance.getResources().getString(R.string.acc_must_enabled));

                                        AppCore.getInstance().log(2, "EVENT, accounts SpecialAdapter enabled checkbox set to_2: " + Boolean.toString(thisValue) + " for account: " + AppCore.accounts.get(position).get(6) + " - " + AppCore.accounts.get(position).get(0));

                                        Accounts.instance.refreshList(0);

                                        return;
                                    }
                                }

                                return;
                            }

                            // Other enabled entries remain, so the disable stands and only a
                            // redraw is needed.
                            Accounts.instance.refreshList(0);

                            AppCore.getInstance().log(2, "EVENT, accounts SpecialAdapter enabled checkbox set to_3: " + Boolean.toString(thisValue) + " for account: " + AppCore.accounts.get(position).get(6) + " - " + AppCore.accounts.get(position).get(0));
                        }
                        else
                        {
                            // Enabling never changes which account is active; only slot 7 of this
                            // entry is written.
                            chkBox.setChecked(true);
                            AppCore.accounts.get(position).set(7, Boolean.toString(true));

                            AppCore.getInstance().log(2, "EVENT, accounts SpecialAdapter enabled checkbox set to_4: " + Boolean.toString(thisValue) + " for account: " + AppCore.accounts.get(position).get(6) + " - " + AppCore.accounts.get(position).get(0));

                            Accounts.instance.refreshList(0);
                        }


                    }
                }
            }

        }
        catch (Throwable t)
        {
            // Any failure, such as an entry with too few slots, is logged at level 3 under a fixed
            // tag instead of escaping the click handler.
            AppCore.getInstance().logException(3, "set onclick for view nhbvvvcqqq555333", t);
        }
    }
}
