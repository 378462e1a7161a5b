package com.selroto.handosce.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selroto.handosce.HandOsceMainActivity;
import com.selroto.handosce.R;

/**
 * The main screen's last tab: upload an Excel mark sheet file picked on the device.
 */
public class UploadMarksheetFragment extends Fragment {
    private static final int REQUEST_FILE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.upload_marksheet_fragment, container, false);
        view.findViewById(R.id.chooseFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/vnd.ms-excel",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"});
                startActivityForResult(intent, REQUEST_FILE);
            }
        });
        return view;
    }

    /**
     * The picked file goes the way of a file that another app opens with this one: as VIEW data
     * to the main screen on top, whose onNewIntent uploads it (ImportMarksheet) or asks a guest
     * to log in.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK && data != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, data.getData(), getActivity(), HandOsceMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }
}
