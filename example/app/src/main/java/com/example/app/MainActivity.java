package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

// Its super class is replaced; its super calls are retargeted by the regexReplacement with a matcher.
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This super call is one of those the matcher-scoped regexReplacement retargets to the new
        // super class.
        super.onCreate(savedInstanceState);
        // the owner of this call is replaced by a regexReplacement without a matcher
        Toast.makeText(this, Net.fetch("https://example.com"), Toast.LENGTH_SHORT).show();
        // The client is built only so the Builder's build hook runs.
        Http.client();
    }
}
