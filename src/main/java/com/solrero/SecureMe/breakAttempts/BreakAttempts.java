/*
 * Shows the break-attempt records saved as serialized files in a hidden folder on external
 * storage, and lets the user delete them. onCreateView inflates the layout, binds a
 * BreakAttemptsListAdapter to the list view and attaches a long-press delete dialog. It then reads
 * the files in the folder into the adapter. A delete first removes the file named after the
 * record's hash code, and only then drops the row at the same position from the adapter, so the
 * list never loses a record whose file is still on disk.
 */
package com.solrero.SecureMe.breakAttempts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solrero.SecureMe.BaseClass;
import com.solrero.SecureMe.CryptoService;
import com.solrero.SecureMe.lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class BreakAttempts extends BaseClass {

    /**
     * Holds the records in the order the files were listed, and list positions index into it.
     */
    private BreakAttemptsListAdapter breakAttemptsAdapter;
    private View rootView;
    private ListView listView;
    private CryptoService decrypter;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        rootView = layoutInflater.inflate(R.layout.break_attempts, container,
                false);


        //setting views
        breakAttemptsAdapter = new BreakAttemptsListAdapter(getActivity(), R.layout.break_attempts_item);
        listView = (ListView) rootView.findViewById(R.id.breakAttemptsList);
        listView.setAdapter(breakAttemptsAdapter);
        // A long press asks for confirmation. The position is final so that the dialog's button
        // handler, which runs later, looks up the same record.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int baPosition, long l) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.alert_warning);
                alert.setMessage("Are you sure you want to delete?");

                alert.setNegativeButton(R.string.alert_cancel, null);
                alert.setPositiveButton(R.string.alert_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                BreakAttemptsWrapper baw = breakAttemptsAdapter.getBreakAttempt(baPosition);
                                // The row is removed only when the file delete succeeds. A failed
                                // delete leaves the list as it was.
                                if (deleteBreakAttempt(baw.getHashCode())) {
                                    breakAttemptsAdapter.removeBreakAttempt(baPosition);
                                    breakAttemptsAdapter.notifyDataSetChanged();
                                    listView.invalidateViews();
                                }
                            }

                        });
                alert.show();
                // Returning false leaves the long press unconsumed by this listener.
                return false;
            }
        });

        decrypter = CryptoService.getInstance(getActivity());
        //reading break attempts from directory
        getBreakAttemptsArrayFromDir();


        return rootView;

    }

    private boolean deleteBreakAttempt(int hashCode) {
        // The file name is the decimal hash code, so a record with hash code 12345 maps to
        // .SecureMe/b/12345 under external storage. delete returns false if that file is absent.
        File ba = new File(Environment.getExternalStorageDirectory() + "/.SecureMe/b/" + hashCode);
        return ba.delete();
    }

    private void getBreakAttemptsArrayFromDir() {

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        File dir = new File(Environment.getExternalStorageDirectory() + "/.SecureMe/b");
        // listFiles returns null when the folder is missing, so the loop below throws and the
        // catch leaves the list empty.
        File[] files = dir.listFiles();
        try {

            for (File file : files) {
                fis = new FileInputStream(new File(dir, file.getName()));
                // resolveClass admits only the wrapper class and byte arrays. Any other class in a
                // file raises InvalidClassException, which the outer catch handles, and that ends
                // the loop so later files are not read.
                ois = new ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!name.equals(BreakAttemptsWrapper.class.getName())
                                && !name.equals(byte[].class.getName())) {
                            throw new InvalidClassException(name, "Unexpected class in break attempt file");
                        }
                        return super.resolveClass(desc);
                    }
                };
                BreakAttemptsWrapper breakAttemptsWrapper = (BreakAttemptsWrapper) ois.readObject();
                ois.close();

                // A null record shows the error dialog and stops the reading of further files.
                if (breakAttemptsWrapper == null) {
                    showErrorAlert(getString(R.string.alert_cannot_decrypt_data), true);
                    break;
                }
                breakAttemptsAdapter.addBreakAttempts(breakAttemptsWrapper);
            }
            if (fis != null)
                fis.close();
            if (ois != null)
                ois.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showErrorAlert(String message, boolean finish) {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.alert_error);
        alert.setMessage(message);

        alert.setPositiveButton(R.string.alert_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }

                });
        alert.show();
    }

}
