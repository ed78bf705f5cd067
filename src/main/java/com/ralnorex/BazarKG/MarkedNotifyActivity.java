/*
 * Shows a container number and a discount percentage taken from intent extras, and hands the
 * "organization" extra to ExternalPublishHelper. Activity results are passed on to that helper.
 */
package com.ralnorex.BazarKG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ralnorex.bazar.client.utils.ExternalPublishHelper;

public class MarkedNotifyActivity extends Activity{
    private ExternalPublishHelper externalPublishHelper;

    /*
        (non-Javadoc)
        @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.marked_notify);

        TextView tvContainer = findViewById(R.id.tv_mnContainer);
        TextView tvDiscont = findViewById(R.id.tv_mnDiscont);

        String container = getIntent().getStringExtra("containerNumber");
        String containerData = getIntent().getStringExtra("organization");
        // A missing discount extra shows as 0.
        int discont = getIntent().getIntExtra("discont", 0);


        // The doubled percent sign prints a literal percent, so a discount of 15 shows as "скидку
        // 15%".
        tvDiscont.setText(String.format("скидку %d%%", discont));
        tvContainer.setText(container);

        externalPublishHelper = new ExternalPublishHelper(this);
        externalPublishHelper.setMarkData(containerData);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper is created in onCreate, so it is already set when a result arrives.
        externalPublishHelper.onActivityResult(requestCode, resultCode, data);
    }
}
