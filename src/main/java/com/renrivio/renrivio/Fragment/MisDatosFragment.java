/*
 * Shows the current user's name, mail and picture beside three on/off cells for Dropbox, Instagram
 * and Facebook, and a tap on a cell logs that network in or out. While it lives, the fragment sits
 * in RenrivioMasterActivity's static listener list, so onLoginEnded and onLogoutEnded can be
 * called when a login or logout ends. Both callbacks redraw the cells from the stored tokens and
 * refill the user info. onCreateView must have run first, since it binds the views that
 * configSwitches and configUserInfo write to.
 */
package com.renrivio.renrivio.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bzutils.LogBZ;
import com.bzutils.images.RoundedImageView;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.listeners.SocialNetworkListener;
import com.renrivio.renrivio.utils.AvenirTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MisDatosFragment extends Fragment implements SocialNetworkListener {

    private RoundedImageView userImage;
    private AvenirTextView userName;
    private AvenirTextView userMail;
    private RelativeLayout dropboxSwitch;
    private RelativeLayout instagramSwitch;
    private RelativeLayout facebookSwitch;

    public MisDatosFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While it lives, the screen is in the static listener list in RenrivioMasterActivity;
        // onDestroy takes it out again.
        RenrivioMasterActivity.socialNetworkListeners.add(this);
    }

    @Override
    public void onDestroy() {
        RenrivioMasterActivity.socialNetworkListeners.remove(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.misdatoslayout, container, false);

        userImage = (RoundedImageView) rootView.findViewById(R.id.user_image);
        userName = (AvenirTextView) rootView.findViewById(R.id.user_name);
        userMail = (AvenirTextView) rootView.findViewById(R.id.user_mail);

        // One listener serves all three cells; switchClick tells them apart by the clicked view's
        // id.
        View.OnClickListener onSwitchClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchClick(v);
            }
        };

        // This cell is found under the flickr_switch id, yet every method here ties it to
        // dropbox_token.
        dropboxSwitch = (RelativeLayout) rootView.findViewById(R.id.flickr_switch);
        dropboxSwitch.setOnClickListener(onSwitchClickListener);

        instagramSwitch = (RelativeLayout) rootView.findViewById(R.id.instagram_switch);
        instagramSwitch.setOnClickListener(onSwitchClickListener);

        facebookSwitch = (RelativeLayout) rootView.findViewById(R.id.facebook_switch);
        facebookSwitch.setOnClickListener(onSwitchClickListener);

        // The cells and user info are filled once here from the current state; later changes come
        // only through the two listener callbacks at the end of the class.
        configSwitches();
        configUserInfo();

        TrackingManager.getSharedIntance().trackPageView("MyDataPage", getActivity());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Each cell toggles: if checkSocialNetwork reports the network's token as present, that
     * network is logged out, otherwise a login starts. Only the Instagram login is handed the
     * activity. No cell is redrawn here; the new state shows when onLoginEnded or onLogoutEnded
     * runs configSwitches.
     */
    private void switchClick(View view){
        switch (view.getId()) {
            case R.id.instagram_switch:
                if (RenrivioMasterActivity.checkSocialNetwork("instagram_token"))
                    RenrivioMasterActivity.logoutInstagram();
                else
                    RenrivioMasterActivity.loginInstagram(getActivity());
                break;

            case R.id.flickr_switch:
                if (RenrivioMasterActivity.checkSocialNetwork("dropbox_token"))
                    RenrivioMasterActivity.logoutDropbox();
                else
                    RenrivioMasterActivity.loginDropbox();
                break;

            case R.id.facebook_switch:
                if (RenrivioMasterActivity.checkSocialNetwork("facebook_token"))
                    RenrivioMasterActivity.logoutFacebook();
                else
                    RenrivioMasterActivity.loginFacebook();
                break;

            // Clicks from any other view are ignored.
            default:
                break;
        }
    }

    /**
     * Each cell holds a switch_on and a switch_off child, and exactly one of them is left visible:
     * on shows switch_on and hides switch_off, off does the reverse. The three cases do the same
     * work, and a cell whose id matches none of them keeps its current look.
     */
    private void configSwitch(RelativeLayout cell, boolean isOn) {
        try {
            LinearLayout switchOn = (LinearLayout) cell.findViewById(R.id.switch_on);
            LinearLayout switchOff = (LinearLayout) cell.findViewById(R.id.switch_off);

            switch (cell.getId()) {
                case R.id.instagram_switch:
                    if (isOn) {
                        switchOff.setVisibility(View.GONE);
                        switchOn.setVisibility(View.VISIBLE);
                    } else {
                        switchOn.setVisibility(View.GONE);
                        switchOff.setVisibility(View.VISIBLE);
                    }
                    break;

                case R.id.flickr_switch:
                    if (isOn) {
                        switchOff.setVisibility(View.GONE);
                        switchOn.setVisibility(View.VISIBLE);
                    } else {
                        switchOn.setVisibility(View.GONE);
                        switchOff.setVisibility(View.VISIBLE);
                    }
                    break;

                case R.id.facebook_switch:
                    if (isOn) {
                        switchOff.setVisibility(View.GONE);
                        switchOn.setVisibility(View.VISIBLE);
                    } else {
                        switchOn.setVisibility(View.GONE);
                        switchOff.setVisibility(View.VISIBLE);
                    }
                    break;

                default:
                    break;
            }
        }catch(Exception e){
            // A null cell, or a cell without those children, makes findViewById or setVisibility
            // throw; the exception is only logged and the cell stays as it was.
            LogBZ.getInstance().printStackTrace(e);
        }
    }

    /**
     * Each cell is shown as on exactly when checkSocialNetwork finds its token key.
     */
    private void configSwitches() {
        configSwitch(dropboxSwitch, RenrivioMasterActivity.checkSocialNetwork("dropbox_token"));
        configSwitch(instagramSwitch, RenrivioMasterActivity.checkSocialNetwork("instagram_token"));
        configSwitch(facebookSwitch, RenrivioMasterActivity.checkSocialNetwork("facebook_token"));
    }

    /**
     * Name and mail each take the first non-null, non-empty value in this order: RenrivioAPI's
     * current user, then DataStore's user, then the anonymous-user string. For example, a current
     * user with an empty user name and a DataStore name of Ana shows Ana.
     */
    private void configUserInfo() {
        try {
            if(RenrivioAPI.getInstance().getCurrentUser().getUserName() != null && !RenrivioAPI.getInstance().getCurrentUser().getUserName().equals(""))
                userName.setText(RenrivioAPI.getInstance().getCurrentUser().getUserName());
            else if(DataStore.getInstance().getUser().getName() != null && !DataStore.getInstance().getUser().getName().equals(""))
                userName.setText(DataStore.getInstance().getUser().getName());
            else
                userName.setText(getString(R.string.UsuarioAnonimoKey));

            // The picture always comes from DataStore's user, with the blank portrait drawable
            // passed in the image options.
            ImageLoader.getInstance().displayImage(DataStore.getInstance().getUser().getImage(), userImage, RenrivioApplication.getImageOptions(R.drawable.fb_blank_profile_portrait));

            if(RenrivioAPI.getInstance().getCurrentUser().getEmail() != null && !RenrivioAPI.getInstance().getCurrentUser().getEmail().equals(""))
                userMail.setText(RenrivioAPI.getInstance().getCurrentUser().getEmail());
            else if(DataStore.getInstance().getUser().getMail() != null && !DataStore.getInstance().getUser().getMail().equals(""))
                userMail.setText(DataStore.getInstance().getUser().getMail());
            else
                userMail.setText(getString(R.string.UsuarioAnonimoKey));

        } catch (Exception e) {
            // If getCurrentUser() or getUser() returns null, the first call on it throws, and
            // every step after that point is skipped. With a null current user, nothing at all is
            // set.
            LogBZ.getInstance().printStackTrace(e);
        }
    }

    /**
     * The network key is not used; all three cells and the user info are refreshed on any login or
     * logout.
     */
    @Override
    public void onLoginEnded(String socialNetworkKey) {
        configSwitches();
        configUserInfo();
    }

    @Override
    public void onLogoutEnded(String socialNetworkKey) {
        configSwitches();
        configUserInfo();
    }
}
