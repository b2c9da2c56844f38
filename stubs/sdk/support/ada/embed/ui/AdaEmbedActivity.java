/*
 * Stand-in for the Ada support SDK's embed activity (the SDK is not served): an AppCompat activity that
 * creates its Ada view and sets it as its content.
 */
package support.ada.embed.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import support.ada.embed.widget.AdaEmbedView;

public class AdaEmbedActivity extends AppCompatActivity {
    private AdaEmbedView adaView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adaView = new AdaEmbedView(this);
        setContentView(adaView);
    }

    public AdaEmbedView getAdaView() {
        return adaView;
    }
}
