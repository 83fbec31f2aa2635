/*
 * Keeps the receipt-printer settings in SxPref: a Bluetooth printer's name and MAC address, a logo
 * image path and a paper-size position. onCreateView finds the views, fills them from the saved
 * values, attaches the click and selection listeners and shows the logo. The printer link either
 * removes the saved printer or starts a discovery run. A run registers a receiver, starts
 * discovery or asks for Bluetooth to be turned on, and collects imaging devices; when discovery
 * finishes it shows a picker whose choice comes back through ListPromptOkPressed. The logo link
 * opens an image picker, and onActivityResult stores the picked file path.
 */
package com.galvemex.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvemex.R;
import com.galvemex.Sx;
import com.galvemex.SxDevice;
import com.galvemex.SxDialog;
import com.galvemex.SxFormat;
import com.galvemex.SxImg;
import com.galvemex.SxPref;
import com.galvemex.SxSession;
import com.galvemex.dataobjects.SxSelectableObject;
import com.galvemex.interfaces.SxListPromptListener;

import java.util.ArrayList;
import java.util.List;

public class SxPrintSettingsFragment extends Fragment implements SxListPromptListener {
    /**
     * Request codes that tell onActivityResult which started activity has returned.
     */
    private static final int SELECT_PICTURE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private View settingsView;
    private ImageView printLogoImage;
    private TextView changePrintLogo;
    private TextView printLogoPath;
    private List<String> paperSizeArray;
    private Spinner cboPrintPaperSize;
    private TextView changePrinter;
    private TextView macAddress;
    private TextView friendlyName;
    private BluetoothAdapter btAdapter;
    private SxListPromptListener promptListener;
    /**
     * The discovery receiver of the latest run, or null when none is registered; onDestroyView
     * reads and clears it inside a synchronized block.
     */
    private BroadcastReceiver ActionFoundReceiver = null;
    private boolean initDisplay = true;
    /**
     * True from the start of a discovery run until it ends through the finished broadcast, a
     * missing adapter or any activity result; taps on the printer link are ignored while it is
     * set.
     */
    private boolean blueToothLoading = false;
    /**
     * Makes sure the result dialog is shown only once per run, even if a finished broadcast
     * arrives again.
     */
    private boolean blueToothDialogVisible = false;
    /**
     * Imaging devices found in the current run, with no two sharing an address; cleared each time
     * a new receiver is created.
     */
    private ArrayList<BluetoothDevice> btDeviceList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views must be found before listeners are attached and before SetImageLogo uses
        // printLogoImage, so this order matters.
        settingsView = inflater.inflate(R.layout.print_settings, container, false);
        // Handed to the printer picker dialog so that the chosen device comes back to
        // ListPromptOkPressed.
        promptListener = this;
        PopulateSettingsFields();
        AttachListeners();
        SetImageLogo();
        return settingsView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver stays registered while the screen is paused, so a discovery that finishes
        // meanwhile still ends its run; nulling the field means the same receiver is never
        // unregistered twice, which would throw.
        synchronized (this) {
            if (ActionFoundReceiver != null) {
                getActivity().unregisterReceiver(ActionFoundReceiver);
                ActionFoundReceiver = null;
            }
        }
    }

    private void PopulateSettingsFields() {
        // The saved paper-size position is an index into this two-entry list, so a saved 1 selects
        // the second string.
        paperSizeArray = new ArrayList<String>();
        paperSizeArray.add(getString(R.string.PrinterPaperSizePos1));
        paperSizeArray.add(getString(R.string.PrinterPaperSizePos2));

        printLogoImage = (ImageView) settingsView.findViewById(R.id.imgPrintSettings_PrintLogo);
        macAddress = (TextView) settingsView.findViewById(R.id.lblPrintSettings_Printer_MAC_Address);
        friendlyName = (TextView) settingsView.findViewById(R.id.lblPrintSettings_FriendlyName);
        changePrinter = (TextView) settingsView.findViewById(R.id.lblPrintSettings_DiscoverBluetooth);
        changePrintLogo = (TextView) settingsView.findViewById(R.id.lblPrintSettings_PrintLogo_ChangeLogo);
        printLogoPath = (TextView) settingsView.findViewById(R.id.lblPrintSettings_PrintLogo_Filename);
        cboPrintPaperSize = (Spinner) settingsView.findViewById(R.id.cboPrintSettings_PaperSize);

        macAddress.setText(SxPref.getStringPref("MACAddress"));
        friendlyName.setText(SxPref.getStringPref("PrinterFriendlyName"));

        // The name and MAC labels are shown only while a MAC address is saved.
        if (Sx.IsNullorEmpty(SxPref.getStringPref("MACAddress"))) {
            macAddress.setVisibility(View.GONE);
            friendlyName.setVisibility(View.GONE);
        } else {
            macAddress.setVisibility(View.VISIBLE);
            friendlyName.setVisibility(View.VISIBLE);
        }

        SetPrintSettingsPrinterString();

        ArrayAdapter<String> paperSizeAdapter = new ArrayAdapter<>(getActivity(), R.layout.sx_spinner, paperSizeArray);
        paperSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cboPrintPaperSize.setAdapter(paperSizeAdapter);
        // This call also fires the first onItemSelected, which initDisplay then skips so the saved
        // value is not written back.
        cboPrintPaperSize.setSelection(SxPref.getIntPref("PrinterPaperSizePos"));
    }

    private void SetPrintSettingsPrinterString() {
        // The link reads as "change printer" when no MAC address is saved and as "remove printer"
        // otherwise; it is rebuilt whenever the saved MAC changes so the text matches what the
        // next click will do.
        SpannableString changePrinterString = new SpannableString(
                (Sx.IsNullorEmpty(SxPref.getStringPref("MACAddress"))) ?
                        getString(R.string.lib_Settings_ChangePrinter) : getString(R.string.lib_Settings_RemovePrinter));
        // The underline covers the whole text, from index 0 to its length.
        changePrinterString.setSpan(new UnderlineSpan(), 0, changePrinterString.length(), 0);
        changePrinter.setText(changePrinterString);
    }

    public void AttachListeners() {
        changePrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a printer saved, a click forgets it: both prefs are set to null and the
                // labels are cleared and hidden.
                if (!Sx.IsNullorEmpty(SxPref.getStringPref("MACAddress"))) {
                    SxPref.setStringPref("PrinterFriendlyName", null);
                    SxPref.setStringPref("MACAddress", null);
                    friendlyName.setText("");
                    macAddress.setText("");
                    friendlyName.setVisibility(View.GONE);
                    macAddress.setVisibility(View.GONE);
                    SetPrintSettingsPrinterString();
                }
                else {
                    // Without a saved printer, a new run starts only if none is already in
                    // progress.
                    if (!blueToothLoading) {
                        blueToothLoading = true;
                        blueToothDialogVisible = false;
                        StartPrinterDiscovery();
                    }
                }
            }
        });

        changePrintLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no saved logo path the click opens the picker; otherwise it removes the
                // logo.
                if (Sx.IsNullorEmpty(SxPref.getStringPref("PrinterLogoPath"))) {
                    openImageIntent();
                } else {
                    RemoveLogo();
                }
            }
        });

        cboPrintPaperSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The first selection is fired by the initial setSelection and is not stored
                if (!initDisplay) SxPref.setIntPref("PrinterPaperSizePos", position);
                else initDisplay = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    private void openImageIntent() {
        // Auto sync stays off until onActivityResult turns it back on, and that method also closes
        // this loading dialog.
        SxDialog.showLoading("Loading");
        SxSession.allowAutoSynch = false;
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result runs these resets, whatever the request and even when cancelled, so a
        // Bluetooth enable request also ends its discovery run here.
        SxDialog.cancelLoading();
        SxSession.allowAutoSynch = true;
        SxDevice.unlockOrientation();
        blueToothLoading = false;

        if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            // The MediaStore DATA column holds the file path for the picked image; only the first
            // row is read. No result, no row or no DATA column gives no path, and so no logo.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            String filePath = null;
            if (cursor != null) {
                boolean hasRow = cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                filePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
            }

            // When no path was read, null is stored; SetImageLogo then finds it empty and calls
            // RemoveLogo, which stores an empty string instead.
            SxPref.setStringPref("PrinterLogoPath", filePath);
            SetImageLogo();
        }
        else if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            SxDialog.displayToastMessage("Bluetooth enabled");
        }
    }

    public void SetImageLogo() {
        // The logo is decoded at a 75 dp square target size.
        int height = SxFormat.convertDpToPixels(75);
        int width = SxFormat.convertDpToPixels(75);

        // With a saved path the bitmap, short file name and "remove logo" link are shown; an empty
        // path falls back to RemoveLogo.
        if (!Sx.IsNullorEmpty(SxPref.getStringPref("PrinterLogoPath"))) {
            Bitmap bitmap = SxImg.decodeSampledBitmapFromFile(SxPref.getStringPref("PrinterLogoPath"), width, height, false, true);
            printLogoImage.setImageBitmap(bitmap);
            printLogoPath.setText(SxFormat.getFriendlyFileName(SxPref.getStringPref("PrinterLogoPath")));
            SpannableString changeLogoString = new SpannableString(getString(R.string.lib_Settings_RemoveLogo));
            changeLogoString.setSpan(new UnderlineSpan(), 0, changeLogoString.length(), 0);
            changePrintLogo.setText(changeLogoString);
        } else {
            RemoveLogo();
        }
    }

    public void RemoveLogo() {
        printLogoImage.setImageResource(R.drawable.dummy_photo);
        printLogoPath.setText("No image set");
        // Storing an empty path makes the next click on the logo link open the picker.
        SxPref.setStringPref("PrinterLogoPath", "");
        SpannableString changeLogoString = new SpannableString(getString(R.string.lib_Settings_ChooseLogo));
        changeLogoString.setSpan(new UnderlineSpan(), 0, changeLogoString.length(), 0);
        changePrintLogo.setText(changeLogoString);
    }

    private void StartPrinterDiscovery() {
        // Orientation stays locked for the whole run and is unlocked when the run ends.
        SxDevice.lockOrientation();
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        SxDialog.showLoading("Discovering Bluetooth Printers");
        // Any discovery already running is cancelled before CheckBTState registers a new receiver
        // and starts again.
        if (btAdapter != null && btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }
        CheckBTState();
    }

    private void CheckBTState() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // The receiver of an earlier run is unregistered and a new one replaces the field before
        // registering, so onDestroyView unregisters the one from this run.
        if (ActionFoundReceiver != null) {
            getActivity().unregisterReceiver(ActionFoundReceiver);
        }
        CreateBluetoothReceiver();
        getActivity().registerReceiver(ActionFoundReceiver, filter);

        // When enabled, discovery starts and its broadcasts arrive at the receiver; when disabled,
        // the user is asked to enable it, and the answer arrives in onActivityResult.
        if (btAdapter != null) {
            if (btAdapter.isEnabled()) {
                btAdapter.startDiscovery();
            } else {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        } else {
            // Without Bluetooth no discovery runs, so the run ends here.
            SxDialog.cancelLoading();
            SxDevice.unlockOrientation();
            blueToothLoading = false;
            SxDialog.showErrorAlert("This device has no Bluetooth.");
        }
    }

    private void CreateBluetoothReceiver() {
        // The list is cleared here, so each run collects only the devices found during that run.
        btDeviceList.clear();
        ActionFoundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // A found device is kept only if its major class is imaging and its address is not
                // already listed.
                if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only imaging devices (printers) are offered
                    if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                        if (!ListContainsDevice(device, btDeviceList)) {
                            btDeviceList.add(device);
                        }
                    }
                }
                // The finished broadcast closes the loading dialog, shows either the picker or a
                // "no printers" alert, and then ends the run.
                if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    SxDialog.cancelLoading();
                    if (!blueToothDialogVisible) {
                        blueToothDialogVisible = true;
                        if (btDeviceList.size() > 0) {
                            SxDialog.showDiscoveredPrinters(promptListener, btDeviceList);
                        } else {
                            SxDialog.showErrorAlert("No printers were discovered.");
                        }
                    }

                    SxDevice.unlockOrientation();
                    blueToothLoading = false;
                }
            }
        };
    }

    /**
     * Matches by the address string with a linear scan, so a printer reported twice in one run is
     * listed once.
     */
    private boolean ListContainsDevice(BluetoothDevice device, ArrayList<BluetoothDevice> deviceList) {
        for (BluetoothDevice btDevice : deviceList) {
            if (btDevice.getAddress().toString().equals(device.getAddress().toString())) return true;
        }

        return false;
    }

    @Override
    public void ListPromptOkPressed(Object selectedValue, String alertId) {
        // The picker returns an SxSelectableObject whose Text1 is stored as the friendly name and
        // Text2 as the MAC address; alertId is not used.
        SxSelectableObject selectedDevice = (SxSelectableObject) selectedValue;
        SxPref.setStringPref("PrinterFriendlyName", selectedDevice.getText1());
        SxPref.setStringPref("MACAddress", selectedDevice.getText2());
        friendlyName.setVisibility(View.VISIBLE);
        macAddress.setVisibility(View.VISIBLE);
        friendlyName.setText(selectedDevice.getText1());
        macAddress.setText(selectedDevice.getText2());
        // With a MAC address now saved, the link switches to the remove text.
        SetPrintSettingsPrinterString();
    }
}
