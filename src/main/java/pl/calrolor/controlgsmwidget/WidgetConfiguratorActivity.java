/*
 * Runs the setup screens shown when a control widget is placed. The user gives a phone number and
 * PIN, then either fetches the device's configuration by SMS (or reuses a stored reply) and picks
 * one parsed entry, or sets channel, function, colour and password by hand. One container shows
 * one inflated step view at a time, and the step field records which one so that back presses can
 * walk backwards. Taps on colours, channels and function tiles update the shared fields colorId,
 * iconId, techFunction and channel. getAutoDataFromView or getManualDataFromView copies them into
 * widgetData before it is saved. Static helpers store each widget's settings under keys ending in
 * its widget id and keep a counted list of placed ids.
 */
package pl.calrolor.controlgsmwidget;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ConfirmDialogA.ConfirmationResultListener so that the answer from the update dialog
 * opened by showUpdateDialog comes back through onFinishConfirmRequest.
 */
public class WidgetConfiguratorActivity extends AppCompatActivity implements ConfirmDialogA.ConfirmationResultListener {
    /**
     * The settings of every widget live in this one preferences file. Each PREF_ constant below is
     * a key prefix completed with the widget id, so widget 42's phone number is stored under
     * "phone_num_42" and widgets never overwrite each other's values.
     */
    private static final String PREFS_FILE_NAME = "pl.calrolor.controlgsmwidget.widgets_settings";
    private static final String PREF_PHONE_NUM = "phone_num_";
    private static final String PREF_PASSWORD = "password_";
    private static final String PREF_WIDGET_NAME = "widget_name_";
    private static final String PREF_FUNCTION= "function_";
    private static final String PREF_CHANNEL = "channel_";
    private static final String PREF_COLOR = "color_";
    private static final String PREF_ICON = "icon_";
    private static final String PREF_BACK_COLOR = "back_color_";
    private static final String PREF_IS_ADMIN = "is_admin_";
    private static final String PREF_ACTIVE = "is_active_";
    private static final String PREF_STATE = "state_";
    /**
     * Values of step, one per screen of the flow. WAIT_FOR_CONFIG_STEP has no view of its own: the
     * wait dialog is shown over the first screen. onBackPressed switches on these values to choose
     * the screen to return to.
     */
    private static final int GET_CONFIG_STEP = 0;
    private static final int CHOOSE_CONFIG_STEP = 1;
    private static final int ADD_WIDGET_FROM_AUTO_STEP =2;
    private static final int ADD_WIDGET_FROM_MANUAL_STEP = 3;
    private static final int WAIT_FOR_CONFIG_STEP = 4;
    private static final int LOAD_LAST_CONFIG = 5;
    /**
     * Colour codes kept in colorId and stored with the widget. Each icon switch maps them to a
     * matching mipmap. Any other value, such as the 0 that loadWidgetDataFromShared returns for a
     * missing key, falls into the default branch and leaves iconId unchanged.
     */
    private static final int BLUE_COLOR = 1;
    private static final int AQUA_COLOR = 2;
    private static final int YELLOW_COLOR = 3;
    private static final int ORANGE_COLOR = 4;
    private static final int PINK_COLOR = 5;
    /**
     * ctp turns the locale's country code into countryPrefix once in onCreate. formatTheNumber
     * then prepends it to every number typed without it.
     */
    private CountryToPhonePrefix ctp;
    private String countryPrefix;

    /**
     * stateId and activeStatus are set once in onCreate, to 0 and false, and copied into every
     * widget this screen creates. saveStatePref and saveActivePref change the stored values later.
     */
    int stateId;
    boolean activeStatus;
    boolean adminRole;
    /**
     * Starts invalid, so a launch without EXTRA_APPWIDGET_ID ends in finish() inside onCreate.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    int colorId;
    int iconId;
    int backColorId;
    /**
     * Function and channel picked on the manual screen. The defaults "on" and "OUT1" match
     * out1Radio, which onCreate checks.
     */
    String techFunction;
    String channel;
    /**
     * Holds one of the step constants. Every screen change sets it together with the view it
     * places in sceneForSteps.
     */
    private int step;
    /**
     * Set by the first back press on the first screen and cleared by a Handler after 2000 ms. A
     * second press while it is set passes to the default back handling.
     */
    private boolean doubleBackToExitPressedOnce;
    /**
     * Raw SMS reply stored for the number being configured, or "no_config" when there is none.
     * loadLast parses this text again instead of sending a new request.
     */
    private String configFromShared;
    private ChooseContactDialog contactDialog;
    private ConfigItemAdapter itemAdapter;
    /**
     * Replaced by each getConfigFromDevice call. broadcastRegistered tracks whether the current
     * instance is registered, so that it is unregistered at most once.
     */
    private SmsBroadcastReceiver smsBroadcastReceiver;
    private ConfigSmsDataParser smsReader;

    WaitDialog progressDialog;
    /**
     * Background task started by showWaitNotification that closes the wait dialog after 60
     * seconds. hideWaitNotification cancels it.
     */
    private AsyncTask<Void,Integer,Void> waitTimer;
    TextView widgetHeader;
    DataRequestSender smsSender;

    /**
     * Each step screen is inflated once in onCreate and reused. Switching steps only removes a
     * screen from sceneForSteps and adds another, so typed text and picked colours survive going
     * back and forth.
     */
    View getNumberAndPinStepView;
    View chooseConfigStepView;
    View waitForDataStepView;
    View manualConfigStepView;
    View autoConfigStepView;
    View loadPreviousConfig;
    /**
     * The three function tiles. Each is a single View that moves between iconChooser on the manual
     * screen and iconPresenter on the auto screen. A View may have only one parent, so the
     * container it leaves must be cleared before it is added to the other one, or addView throws
     * IllegalStateException.
     */
    View onView;
    View offView;
    View statusView;
    View contactButtonView;

    RecyclerView availableConfigList;
    /**
     * Rows shown in the list of available configurations. mapWidgetToConfigData builds them from
     * widgetList in the same order, so position i in configList stands for widgetList.get(i).
     */
    List<ConfigData> configList;
    List<WidgetConfigData> widgetList;
    /**
     * The widget being built. On the auto path it is the list element itself; on the manual path
     * it is a fresh object from getManualDataFromView. The add listeners save whichever one is
     * current.
     */
    WidgetConfigData widgetData;

    TextView onText;
    TextView offText;
    TextView statusText;
    TextView contactNameText;
    ImageView onIcon;
    ImageView offIcon;
    ImageView statusIcon;
    Button loadLast;
    Button getNew;
    Button getConfigButton;
    Button manualConfigButton;
    Button chooseConfigButton;
    Button chooseConfigCancelButton;
    Button manualAddButton;
    Button manualCancelButton;
    Button autoAddButton;
    Button autoCancelButton;
    EditText phoneNumberBox;
    EditText pinValueBox;
    EditText widgetNameAuto;
    EditText widgetNameManual;
    ImageButton contactButton;
    LinearLayout contactButtonContener;

    //Widok zawierający wyświetlane kroki konfiguracji
    LinearLayout sceneForSteps;

    /**
     * iconPresenter on the auto screen shows the single tile of the chosen entry. iconChooser on
     * the manual screen offers the tiles allowed for the chosen channel.
     */
    LinearLayout iconPresenter;
    LinearLayout iconChooser;

    /**
     * Password typed on the manual screen; it is stored with the widget as entered.
     */
    TextInputEditText password;

    /**
     * These seven buttons act as one group: radioListener unchecks the other six whenever one
     * becomes checked.
     */
    RadioButton out1Radio;
    RadioButton out2Radio;
    RadioButton out3Radio;
    RadioButton out4Radio;
    RadioButton in1Radio;
    RadioButton in2Radio;
    RadioButton in3Radio;
    /**
     * Colour buttons of the manual screen. The A set below comes from the auto screen, whose
     * layout reuses the same ids, so each set has its own listener that marks its own buttons.
     */
    ImageButton colorBlue;
    ImageButton colorAqua;
    ImageButton colorOrange;
    ImageButton colorPink;
    ImageButton colorYellow;
    ImageButton colorBlueA;
    ImageButton colorAquaA;
    ImageButton colorOrangeA;
    ImageButton colorPinkA;
    ImageButton colorYellowA;

    /**
     * Its state becomes isAdmin of a manually built widget. Auto-built widgets keep the flag from
     * the parsed reply.
     */
    CheckBox adminRoleCheck;
    /**
     * Last number, PIN and contact name, mirrored in the "Config_data" preferences so that
     * onCreate can prefill the first screen on the next launch.
     */
    private String previousNumber;
    private String previousPin;
    private String previousContactName;
    TextView policyView;

    //Deklaracje funkcji wymaganych do uprawnień wysyłania i odbierania sms
    private static final int SMS_PERMISSIONS_REQUEST = 1;
    /**
     * Request codes passed to requestPermissions and told apart in onRequestPermissionsResult.
     */
    private static final int CONTACTS_PERMISSIONS_REQUEST = 2;
    /**
     * permissionStatus gates both buttons of the first screen. contactPermission decides whether
     * the contact picker button is shown.
     */
    boolean permissionStatus;
    boolean contactPermission;
    private boolean broadcastRegistered = false;
    /**
     * Views and listeners are wired before the widget id is checked, and the permission checks run
     * last. Their results may arrive after this method returns, in onRequestPermissionsResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Wymagane wyłącznie dla poziomów API < 21, umożliwia korzystanie z Vector Drawables
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_config);
        // "no_number" marks that nothing has been saved yet. Only in that case are the first
        // screen's boxes left empty below.
        SharedPreferences pref = getSharedPreferences("Config_data", MODE_PRIVATE);
        previousNumber = pref.getString("previous_number", "no_number");
        previousContactName = pref.getString("previous_contact", "");
        previousPin = pref.getString("previous_pin", "");
        //Część kwestii widoków i atrybutów całego procesu konfiguracji

        final LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final LinearLayout.LayoutParams scaleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Not cancelable, so the user cannot close it directly. hideWaitNotification or the timer
        // of showWaitNotification closes it.
        progressDialog = new WaitDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.loading_dialog_title));
        progressDialog.setMessage(getResources().getString(R.string.loading_dialog_message));
        progressDialog.setCancelable(false);

        // The prefix follows the country of the current locale.
        String country = getResources().getConfiguration().locale.getCountry();
        ctp = new CountryToPhonePrefix();
        countryPrefix = ctp.prefixFor(country);

        contactDialog = new ChooseContactDialog();
        contactDialog.setChooseContactResult(new ChooseContactDialog.ChooseContactResult() {
            @Override
            public void finish(String phoneNumber, String contactName) {
                // The picked number goes into the box as given by the dialog. formatTheNumber runs
                // only when a button later reads the box.
                phoneNumberBox.setText(phoneNumber);
                contactNameText.setText(contactName);
            }
        });

        /*Inicjalizacja obiektów klas ogólnie wyposażających konfigurację w widgety,
        które będą używane od samego początku do zakończenia akcji*/
        widgetData = new WidgetConfigData();
        techFunction = "on";
        channel = "OUT1";
        configFromShared = "no_config";
        doubleBackToExitPressedOnce = false;

        /*Inicjalizacja poszczególnych bloków opisujących kroki procesu konfiguracji
        jednocześnie przypisywane są im parametry orientacji oraz utrwalane są położenia
        poszczególnych widgetów zawartych w bloku*/
        policyView = findViewById(R.id.policy_text);
        // Opens the privacy policy page in whatever app handles ACTION_VIEW for that web address.
        policyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentA = new Intent(Intent.ACTION_VIEW);
                intentA.setData(Uri.parse("https://vendor.example/polityka-prywatnosci/"));
                startActivity(intentA);
            }
        });

        // Inflated with a null parent, so the root layout parameters from the XML are dropped.
        // fillParams is set by hand to make the step fill sceneForSteps.
        getNumberAndPinStepView = getLayoutInflater().inflate(R.layout.view_config_get_number_and_pin, null);
        getNumberAndPinStepView.setLayoutParams(fillParams);

        chooseConfigStepView = getLayoutInflater().inflate(R.layout.view_config_available_list,null);
        chooseConfigStepView.setLayoutParams(fillParams);

        waitForDataStepView = getLayoutInflater().inflate(R.layout.view_config_wait, null);
        waitForDataStepView.setLayoutParams(fillParams);

        manualConfigStepView = getLayoutInflater().inflate(R.layout.view_config_manual_screen, null);
        manualConfigStepView.setLayoutParams(fillParams);

        autoConfigStepView = getLayoutInflater().inflate(R.layout.view_config_auto_screen, null);
        autoConfigStepView.setLayoutParams(fillParams);

        loadPreviousConfig = getLayoutInflater().inflate(R.layout.view_load_last_config_screen, null);
        loadPreviousConfig.setLayoutParams(fillParams);

        // Kept apart from the first screen and added to contactButtonContener only while contacts
        // permission is held.
        contactButtonView = getLayoutInflater().inflate(R.layout.contact_button_view,null);
        contactButtonView.setLayoutParams(fillParams);
        contactButton = contactButtonView.findViewById(R.id.contact_button);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getSupportFragmentManager();
                contactDialog.show(fm, "contact_list");
            }
        });

        contactButtonContener = getNumberAndPinStepView.findViewById(R.id.contact_button_contener);

        onView = getLayoutInflater().inflate(R.layout.view_turn_on_icon, null);
        // Tiles use wrap-content sizes instead of filling their container.
        onView.setLayoutParams(scaleParams);
        onIcon = onView.findViewById(R.id.on_icon);
        onText = onView.findViewById(R.id.on_text);

        offView = getLayoutInflater().inflate(R.layout.view_turn_off_icon, null);
        offView.setLayoutParams(scaleParams);
        offIcon = offView.findViewById(R.id.off_icon);
        offText = offView.findViewById(R.id.off_text);

        statusView = getLayoutInflater().inflate(R.layout.view_status_icon, null);
        statusView.setLayoutParams(scaleParams);
        statusIcon = statusView.findViewById(R.id.status_icon);
        statusText = statusView.findViewById(R.id.status_text);

        sceneForSteps = findViewById(R.id.scrollLayout);
        //Usunięcie poprzedniego widoku i wyświetlenie pierwszego bloku
        sceneForSteps.removeAllViews();

        //Przypisane poszczególnych obiektów klas ich aktualnym widgetom na widokach, nagłówek pozostaje globalny dla uproszczenia jego wyświetlania
        widgetHeader = findViewById(R.id.widget_configuration_text2);
        widgetHeader.setText(getResources().getString(R.string.configure));
        // Looked up on the inflated step views rather than through the activity's findViewById,
        // because most of these views are not attached to the window yet.
        phoneNumberBox = getNumberAndPinStepView.findViewById(R.id.phone_number_box);
        pinValueBox = getNumberAndPinStepView.findViewById(R.id.pin_value_box);
        getConfigButton = getNumberAndPinStepView.findViewById(R.id.getConfigButton);
        manualConfigButton = getNumberAndPinStepView.findViewById(R.id.manualConfigButton);
        contactNameText = getNumberAndPinStepView.findViewById(R.id.contact_name_text);

        // Prefills the first screen from the values saved by an earlier run.
        if (!previousNumber.equals("no_number")){
            phoneNumberBox.setText(previousNumber);
            pinValueBox.setText(previousPin);
            contactNameText.setText(previousContactName);
        }

        widgetNameManual = manualConfigStepView.findViewById(R.id.widget_name_manual_box);
        password = manualConfigStepView.findViewById(R.id.password_box);
        colorBlue = manualConfigStepView.findViewById(R.id.manBlue);
        colorAqua = manualConfigStepView.findViewById(R.id.manAqua);
        colorOrange = manualConfigStepView.findViewById(R.id.manOrange);
        colorPink = manualConfigStepView.findViewById(R.id.manPink);
        colorYellow = manualConfigStepView.findViewById(R.id.manYellow);
        manualAddButton = manualConfigStepView.findViewById(R.id.add_widget_to_screen_button);
        manualCancelButton = manualConfigStepView.findViewById(R.id.cancel_process_button);
        adminRoleCheck = manualConfigStepView.findViewById(R.id.adminBox);
        iconChooser = manualConfigStepView.findViewById(R.id.iconChooseBox);

        out1Radio = manualConfigStepView.findViewById(R.id.out1_radio);
        out1Radio.setOnCheckedChangeListener(radioListener);
        out2Radio = manualConfigStepView.findViewById(R.id.out2_radio);
        out2Radio.setOnCheckedChangeListener(radioListener);
        out3Radio = manualConfigStepView.findViewById(R.id.out3_radio);
        out3Radio.setOnCheckedChangeListener(radioListener);
        out4Radio = manualConfigStepView.findViewById(R.id.out4_radio);
        out4Radio.setOnCheckedChangeListener(radioListener);
        in1Radio = manualConfigStepView.findViewById(R.id.in1_radio);
        in1Radio.setOnCheckedChangeListener(radioListener);
        in2Radio = manualConfigStepView.findViewById(R.id.in2_radio);
        in2Radio.setOnCheckedChangeListener(radioListener);
        in3Radio = manualConfigStepView.findViewById(R.id.in3_radio);
        in3Radio.setOnCheckedChangeListener(radioListener);

        widgetNameAuto = autoConfigStepView.findViewById(R.id.widget_name_auto_box);
        // These ids are the same as the manual colour buttons, but the search runs in
        // autoConfigStepView, so it returns the auto screen's own buttons.
        colorBlueA = autoConfigStepView.findViewById(R.id.manBlue);
        colorAquaA = autoConfigStepView.findViewById(R.id.manAqua);
        colorOrangeA = autoConfigStepView.findViewById(R.id.manOrange);
        colorPinkA = autoConfigStepView.findViewById(R.id.manPink);
        colorYellowA = autoConfigStepView.findViewById(R.id.manYellow);
        autoAddButton = autoConfigStepView.findViewById(R.id.add_widget_to_screen_button);
        autoCancelButton = autoConfigStepView.findViewById(R.id.cancel_process_button);
        iconPresenter = autoConfigStepView.findViewById(R.id.autoIconChooseBox);

        // Starts empty. chooseConfigButton adds the tile of the chosen entry.
        iconPresenter.removeAllViews();

        chooseConfigButton = chooseConfigStepView.findViewById(R.id.choose_config_button);
        chooseConfigCancelButton = chooseConfigStepView.findViewById(R.id.choose_back_button);

        //Przełącznik pobierający konfigurację z urządzenia lub z zapisanej wiadomości
        getConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires SMS permission and a non-empty number. The number, contact name and PIN
                // are saved as the previous values. A stored reply for the formatted number then
                // decides the path: with none, a request is sent and the wait dialog shown;
                // otherwise the user is asked to reuse the reply or fetch a new one.
                if(permissionStatus == true){
                    String phoneNum = phoneNumberBox.getText().toString();
                    String formattedPhone = formatTheNumber(phoneNum,countryPrefix);
                    String pin = pinValueBox.getText().toString();
                    if (!phoneNum.equals("")){
                        SharedPreferences sharedPref = getSharedPreferences("Config_data", MODE_PRIVATE);
                        // The key matches the one written by the receiver in getConfigFromDevice.
                        // With a country prefix of "48", typing "600 100 200" looks up
                        // "config_message_48600100200".
                        configFromShared = sharedPref.getString("config_message_"+formattedPhone, "no_config");
                        SharedPreferences.Editor editor = getSharedPreferences("Config_data", MODE_PRIVATE).edit();
                        previousNumber = formattedPhone;
                        previousContactName = contactNameText.getText().toString();
                        previousPin = pin;
                        editor.putString("previous_number", formattedPhone);
                        editor.putString("previous_contact",previousContactName);
                        editor.putString("previous_pin", previousPin);
                        editor.apply();
                        if (configFromShared.equals("no_config")){
                            getConfigFromDevice(formattedPhone, pin);
                            showWaitNotification();
                            // The scene stays on the first screen. The wait dialog covers it until
                            // a reply arrives or the timeout expires.
                            step = WAIT_FOR_CONFIG_STEP;
                        }else{
                            widgetHeader.setText(getResources().getString(R.string.configure));
                            sceneForSteps.removeAllViews();
                            sceneForSteps.addView(loadPreviousConfig);
                            step = LOAD_LAST_CONFIG;
                        }

                    }else{
                        Toast.makeText(WidgetConfiguratorActivity.this, getResources().getString(R.string.warning_msg), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(WidgetConfiguratorActivity.this, getResources().getString(R.string.no_permission_message), Toast.LENGTH_SHORT).show();
                }

            }
        });

        //Przełącznik wywołujący krok 1.1
        manualConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same checks as getConfigButton, but no SMS is sent. The PIN is stored as empty
                // on this path, so the next launch prefills a blank PIN box.
                if (permissionStatus == true){
                    String phoneNum = phoneNumberBox.getText().toString();
                    String formattedPhone = formatTheNumber(phoneNum,countryPrefix);
                    if (!phoneNum.equals("")){
                        SharedPreferences.Editor editor = getSharedPreferences("Config_data", MODE_PRIVATE).edit();
                        previousNumber = formattedPhone;
                        previousContactName = contactNameText.getText().toString();
                        previousPin = "";
                        editor.putString("previous_number", previousNumber);
                        editor.putString("previous_contact", previousContactName);
                        editor.putString("previous_pin", previousPin);
                        editor.apply();
                        step = ADD_WIDGET_FROM_MANUAL_STEP;
                        // setChecked(true) does not call radioListener when out1Radio is already
                        // checked, so the OUT1 tiles are placed explicitly below. iconPresenter is
                        // cleared first to release a tile that the auto screen may still hold.
                        out1Radio.setChecked(true);
                        iconPresenter.removeAllViews();
                        iconChooser.removeAllViews();
                        iconChooser.addView(onView);
                        iconChooser.addView(offView);
                        iconChooser.addView(statusView);
                        widgetHeader.setText(getResources().getString(R.string.configure));
                        sceneForSteps.removeAllViews();
                        sceneForSteps.addView(manualConfigStepView);
                    }else{
                        Toast.makeText(WidgetConfiguratorActivity.this, getResources().getString(R.string.warning_msg), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(WidgetConfiguratorActivity.this, getResources().getString(R.string.no_permission_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

        //przełącznik umożliwiający powrót do kroku 1.0
        manualCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the first screen. The manual screen keeps its entries for a later
                // visit.
                step = GET_CONFIG_STEP;
                widgetHeader.setText(getResources().getString(R.string.configure));
                sceneForSteps.removeAllViews();
                sceneForSteps.addView(getNumberAndPinStepView);
            }
        });

        onIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Marks the tapped tile by enlarging its label to 24sp and shrinking the other two
                // to 16sp, then picks this function's icon in the current colour. The off and
                // status listeners below follow the same pattern.
                onText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                offText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                switch (colorId){
                    case BLUE_COLOR:
                        iconId = R.mipmap.onblue;
                        break;
                    case AQUA_COLOR:
                        iconId = R.mipmap.onturq;
                        break;
                    case YELLOW_COLOR:
                        iconId = R.mipmap.onyellow;
                        break;
                    case ORANGE_COLOR:
                        iconId = R.mipmap.onorange;
                        break;
                    case PINK_COLOR:
                        iconId = R.mipmap.onviolet;
                        break;
                    default:
                        break;
                }
                techFunction = "on";
            }
        });

        offIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the function to "off". The channel stays as the radio buttons set it, and
                // radioListener offers this tile only for OUT1 and OUT2.
                onText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                offText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                switch (colorId){
                    case BLUE_COLOR:
                        iconId = R.mipmap.offblue;
                        break;
                    case AQUA_COLOR:
                        iconId = R.mipmap.offturq;
                        break;
                    case YELLOW_COLOR:
                        iconId = R.mipmap.offyellow;
                        break;
                    case ORANGE_COLOR:
                        iconId = R.mipmap.offorange;
                        break;
                    case PINK_COLOR:
                        iconId = R.mipmap.offviolet;
                        break;
                    default:
                        break;
                }
                techFunction = "off";
            }
        });

        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the function to "status". radioListener offers this tile for OUT1, OUT2 and
                // the three inputs.
                onText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                offText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                switch (colorId){
                    case BLUE_COLOR:
                        iconId = R.mipmap.statusblue;
                        break;
                    case AQUA_COLOR:
                        iconId = R.mipmap.statusturq;
                        break;
                    case YELLOW_COLOR:
                        iconId = R.mipmap.statusyellow;
                        break;
                    case ORANGE_COLOR:
                        iconId = R.mipmap.statusorange;
                        break;
                    case PINK_COLOR:
                        iconId = R.mipmap.statusviolet;
                        break;
                    default:
                        break;
                }
                techFunction = "status";
            }
        });

        //Dodanie do listy konfiguracji
        manualAddButton.setOnClickListener(manualAddOnClickListener);
        colorBlue.setOnClickListener(colorPickerListener);
        colorAqua.setOnClickListener(colorPickerListener);
        colorOrange.setOnClickListener(colorPickerListener);
        colorPink.setOnClickListener(colorPickerListener);
        colorYellow.setOnClickListener(colorPickerListener);

        chooseConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the auto screen for the selected row. widgetData becomes that entry, its
                // name prefills the name box, and only the tile of its function goes into
                // iconPresenter, with iconId taken from the current colour. With no row selected,
                // findSelectedItem gives -1 and only a toast appears. A function other than the
                // three known ones adds no tile.
                int index = findSelectedItem();
                if (index >= 0){
                    widgetData=createWidgetDataFromSelectedItem(index);
                    widgetNameAuto.setText(widgetData.friendlyName);
                    // Cleared so that the entry's tile can be attached to iconPresenter.
                    iconChooser.removeAllViews();
                    widgetHeader.setText(getResources().getString(R.string.configure));
                    sceneForSteps.removeAllViews();
                    sceneForSteps.addView(autoConfigStepView);
                    step = ADD_WIDGET_FROM_AUTO_STEP;
                    if (widgetData.techFunction.equals("on")){
                        iconPresenter.removeAllViews();
                        iconPresenter.addView(onView);
                        switch (colorId){
                            case BLUE_COLOR:
                                iconId = R.mipmap.onblue;
                                break;
                            case AQUA_COLOR:
                                iconId = R.mipmap.onturq;
                                break;
                            case YELLOW_COLOR:
                                iconId = R.mipmap.onyellow;
                                break;
                            case ORANGE_COLOR:
                                iconId = R.mipmap.onorange;
                                break;
                            case PINK_COLOR:
                                iconId = R.mipmap.onviolet;
                                break;
                            default:
                                break;
                        }
                    }
                    if (widgetData.techFunction.equals("off")){
                        iconPresenter.removeAllViews();
                        iconPresenter.addView(offView);
                        switch (colorId){
                            case BLUE_COLOR:
                                iconId = R.mipmap.offblue;
                                break;
                            case AQUA_COLOR:
                                iconId = R.mipmap.offturq;
                                break;
                            case YELLOW_COLOR:
                                iconId = R.mipmap.offyellow;
                                break;
                            case ORANGE_COLOR:
                                iconId = R.mipmap.offorange;
                                break;
                            case PINK_COLOR:
                                iconId = R.mipmap.offviolet;
                                break;
                            default:
                                break;
                        }
                    }
                    if(widgetData.techFunction.equals("status")){
                        iconPresenter.removeAllViews();
                        iconPresenter.addView(statusView);
                        switch (colorId){
                            case BLUE_COLOR:
                                iconId = R.mipmap.statusblue;
                                break;
                            case AQUA_COLOR:
                                iconId = R.mipmap.statusturq;
                                break;
                            case YELLOW_COLOR:
                                iconId = R.mipmap.statusyellow;
                                break;
                            case ORANGE_COLOR:
                                iconId = R.mipmap.statusorange;
                                break;
                            case PINK_COLOR:
                                iconId = R.mipmap.statusviolet;
                                break;
                            default:
                                break;
                        }
                    }
                }else{
                    Toast.makeText(WidgetConfiguratorActivity.this, getResources().getString(R.string.no_selection_msg), Toast.LENGTH_SHORT).show();
                }

            }
        });

        chooseConfigCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                step = GET_CONFIG_STEP;
                widgetHeader.setText(getResources().getString(R.string.configure));
                sceneForSteps.removeAllViews();
                sceneForSteps.addView(getNumberAndPinStepView);
            }
        });

        autoCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back to the list, not the first screen. configList is untouched, so the
                // earlier selection is still marked.
                step = CHOOSE_CONFIG_STEP;
                widgetHeader.setText(getResources().getString(R.string.available_configs_text));
                sceneForSteps.removeAllViews();
                sceneForSteps.addView(chooseConfigStepView);
            }
        });

        autoAddButton.setOnClickListener(autoAddOnClickListener);
        colorBlueA.setOnClickListener(colorPickerListenerA);
        colorAquaA.setOnClickListener(colorPickerListenerA);
        colorOrangeA.setOnClickListener(colorPickerListenerA);
        colorPinkA.setOnClickListener(colorPickerListenerA);
        colorYellowA.setOnClickListener(colorPickerListenerA);

        loadLast = loadPreviousConfig.findViewById(R.id.loadLastButton);
        getNew = loadPreviousConfig.findViewById(R.id.getNewConfigButton);
        loadLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parses the stored reply again. If parsing fails, nothing changes and the load
                // screen stays. On success the list is rebuilt the same way as after a live reply
                // in getConfigFromDevice, with a fresh adapter, and the list screen is shown.
                if (smsReader.parseData(configFromShared)==true){
                    widgetList = smsReader.getWidgetData();
                    // Empties the old list, which the previous adapter still references, before a
                    // new list replaces the field.
                    configList.clear();
                    configList = mapWidgetToConfigData(widgetList);
                    itemAdapter = new ConfigItemAdapter(configList);

                    itemAdapter.setOnItemClickListener(new ConfigItemAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View itemView, int position) {
                            // Single selection: tapping a row clears every other row's flag, sets
                            // this row's flag and redraws the list. findSelectedItem reads these
                            // flags later.
                            for (int i=0; i < configList.size(); i++){
                                if (i != position) configList.get(i).setSelection(false);
                            }
                            configList.get(position).setSelection(true);
                            itemAdapter.notifyDataSetChanged();
                        }
                    });
                    // The adapter and a new LinearLayoutManager are set on every load, replacing
                    // those from an earlier list.
                    availableConfigList = chooseConfigStepView.findViewById(R.id.available_configs_list);
                    availableConfigList.setAdapter(itemAdapter);
                    availableConfigList.setLayoutManager(new LinearLayoutManager(WidgetConfiguratorActivity.this));

                    step = CHOOSE_CONFIG_STEP;
                    widgetHeader.setText(getResources().getString(R.string.available_configs_text));
                    sceneForSteps.removeAllViews();
                    sceneForSteps.addView(chooseConfigStepView);
                }
            }
        });

        // This button is only reachable from loadPreviousConfig. getConfigButton shows that
        // screen only after its permission and number checks.
        getNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a fresh request even though a reply is stored. A successful new reply
                // overwrites the stored one under the same key.
                String phoneNum = phoneNumberBox.getText().toString();
                String formattedPhone = formatTheNumber(phoneNum,countryPrefix);
                String pin = pinValueBox.getText().toString();
                getConfigFromDevice(formattedPhone, pin);
                showWaitNotification();
                step = WAIT_FOR_CONFIG_STEP;
            }
        });

        step = GET_CONFIG_STEP;

        // radioListener is already attached, so this call places the OUT1 tiles in iconChooser and
        // sets the function and channel. colorId is still 0 at this point, so the icon switch
        // keeps iconId, and the blue defaults set just after supply the icon.
        out1Radio.setChecked(true);
        configList = new ArrayList<ConfigData>();
        sceneForSteps.addView(getNumberAndPinStepView);

        colorId=BLUE_COLOR;
        iconId=R.mipmap.onblue;
        stateId = 0;
        activeStatus = false;

        smsSender = new DataRequestSender();
        smsReader = new ConfigSmsDataParser();
        permissionStatus =false;

        // Without a valid id the activity finishes with no result set, which the widget host
        // treats as a cancelled placement.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        // Below API 23, permissions are granted at install, so both flags are set directly. From
        // API 23, getPermissionToSms sets them at once if they are already granted; otherwise it
        // asks and leaves the answer to onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPermissionToSms();
        }else{
            permissionStatus =true;
            contactPermission = true;
        }
        // The update check runs only when both permissions were already held at this point, not
        // after a grant given through the dialogs.
        if (permissionStatus && contactPermission){
            getAvailableAppVersion();
        }
        // The contact picker button is shown only with contacts permission.
        // onRequestPermissionsResult adds it later if the user grants it.
        if (contactPermission){
            contactButtonContener.removeAllViews();
            contactButtonContener.addView(contactButtonView);
        }else{
            contactButtonContener.removeAllViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unregisters the SMS receiver, so a reply that arrives while the screen is paused is not
        // handled here. Any exception from unregistering is ignored.
        super.onPause();
        try {
           if(broadcastRegistered) unregisterReceiver(smsBroadcastReceiver);
           broadcastRegistered=false;
        } catch (Throwable t) {}
    }

    private int findSelectedItem(){
        // Returns the index of the first selected row, or -1 when none is selected or the list is
        // empty. chooseConfigButton treats -1 as no choice.
        int index = -1;
        for (int i = 0; i < configList.size();i++){
            if (configList.get(i).isSelected()==true){
                index=i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns the list element itself, not a copy. Changes made to the result in
     * getAutoDataFromView therefore also change the entry in widgetList.
     */
    private WidgetConfigData createWidgetDataFromSelectedItem(int index){
        // The index must lie within widgetList. It comes from findSelectedItem over configList,
        // which has one row per widgetList entry.
        return widgetList.get(index);
    }

    //Zarządzanie kliknięciami przycisków ruchu programu
    //Obsługa przycisku dodania widgetu
    View.OnClickListener autoAddOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Saves the settings, records the id in the id list, redraws the widget, then returns
            // RESULT_OK with the widget id, which the widget host needs before it keeps the
            // widget. If getAutoDataFromView returns false, nothing happens and the screen stays.
            Context context = WidgetConfiguratorActivity.this;
            if(getAutoDataFromView() == true){
                saveWidgetDataInShared(context, mAppWidgetId,widgetData);
                saveWidgetInfoPref(context, mAppWidgetId);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ControlWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        }
    };

    View.OnClickListener manualAddOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same save sequence as the auto path. Here an empty number shows the warning toast
            // instead.
            Context context = WidgetConfiguratorActivity.this;
            if(getManualDataFromView() == true){
                saveWidgetDataInShared(context, mAppWidgetId,widgetData);
                saveWidgetInfoPref(context, mAppWidgetId);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ControlWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }else{
                Toast.makeText(context, getResources().getString(R.string.warning_msg), Toast.LENGTH_SHORT).show();
            }
        }
    };

    CompoundButton.OnCheckedChangeListener radioListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Only the check event is handled. Each setChecked(false) below calls this listener
            // again with false, which returns at once, so unchecking cannot recurse.
            if (b==true){
                if(compoundButton.getId() != R.id.out1_radio) out1Radio.setChecked(false);
                if(compoundButton.getId() != R.id.out2_radio) out2Radio.setChecked(false);
                if(compoundButton.getId() != R.id.out3_radio) out3Radio.setChecked(false);
                if(compoundButton.getId() != R.id.out4_radio) out4Radio.setChecked(false);
                if(compoundButton.getId() != R.id.in1_radio) in1Radio.setChecked(false);
                if(compoundButton.getId() != R.id.in2_radio) in2Radio.setChecked(false);
                if(compoundButton.getId() != R.id.in3_radio) in3Radio.setChecked(false);
                // Cleared so that the tiles can be attached to iconChooser below.
                iconPresenter.removeAllViews();
                // OUT1 and OUT2 offer the on, off and status tiles; OUT3 and OUT4 offer only on;
                // IN1 to IN3 offer only status. Each case resets techFunction to the first tile
                // offered, sizes the labels to match and picks the icon for the current colour.
                // For example, choosing IN2 with colorId 4 gives techFunction "status", channel
                // "IN2" and iconId R.mipmap.statusorange.
                switch (compoundButton.getId()){
                    case R.id.out1_radio:
                        iconChooser.removeAllViews();
                        iconChooser.addView(onView);
                        iconChooser.addView(offView);
                        iconChooser.addView(statusView);
                        onText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                        offText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        switch (colorId){
                            case BLUE_COLOR:
                                iconId = R.mipmap.onblue;
                                break;
                            case AQUA_COLOR:
                                iconId = R.mipmap.onturq;
                                break;
                            case YELLOW_COLOR:
                                iconId = R.mipmap.onyellow;
                                break;
                            case ORANGE_COLOR:
                                iconId = R.mipmap.onorange;
                                break;
                            case PINK_COLOR:
                                iconId = R.mipmap.onviolet;
                                break;
                            default:
                                break;
                        }
                        techFunction = "on";
                        channel = "OUT1";
                        break;
                    case R.id.out2_radio:
                        iconChooser.removeAllViews();
                        iconChooser.addView(onView);
                        iconChooser.addView(offView);
                        iconChooser.addView(statusView);
                        onText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                        offText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        switch (colorId){
                            case BLUE_COLOR:
                                iconId = R.mipmap.onblue;
                                break;
                            case AQUA_COLOR:
                                iconId = R.mipmap.onturq;
                                break;
                            case YELLOW_COLOR:
                                iconId = R.mipmap.onyellow;
                                break;
                            case ORANGE_COLOR:
                                iconId = R.mipmap.onorange;
                                break;
                            case PINK_COLOR:
                                iconId = R.mipmap.onviolet;
                                break;
                            default:
                                break;
                        }
                        techFunction = "on";
                        channel = "OUT2";
                        break;
                    case R.id.out3_radio:
                        iconChooser.removeAllViews();
                        iconChooser.addView(onView);
                        onText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                        offText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        switch (colorId){
                            case BLUE_COLOR:
                                iconId = R.mipmap.onblue;
                                break;
                            case AQUA_COLOR:
                                iconId = R.mipmap.onturq;
                                break;
                            case YELLOW_COLOR:
                                iconId = R.mipmap.onyellow;
                                break;
                            case ORANGE_COLOR:
                                iconId = R.mipmap.onorange;
                                break;
                            case PINK_COLOR:
                                iconId = R.mipmap.onviolet;
                                break;
                            default:
                                break;
                        }
                        techFunction = "on";
                        channel = "OUT3";
                        break;
                    case R.id.out4_radio:
                        iconChooser.removeAllViews();
                        iconChooser.addView(onView);
                        onText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                        offText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        switch (colorId){
                            case BLUE_COLOR:
                                iconId = R.mipmap.onblue;
                                break;
                            case AQUA_COLOR:
                                iconId = R.mipmap.onturq;
                                break;
                            case YELLOW_COLOR:
                                iconId = R.mipmap.onyellow;
                                break;
                            case ORANGE_COLOR:
                                iconId = R.mipmap.onorange;
                                break;
                            case PINK_COLOR:
                                iconId = R.mipmap.onviolet;
                                break;
                            default:
                                break;
                        }
                        techFunction = "on";
                        channel = "OUT4";
                        break;
                    case R.id.in1_radio:
                        iconChooser.removeAllViews();
                        iconChooser.addView(statusView);
                        onText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        offText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                        switch (colorId){
                            case BLUE_COLOR:
                                iconId = R.mipmap.statusblue;
                                break;
                            case AQUA_COLOR:
                                iconId = R.mipmap.statusturq;
                                break;
                            case YELLOW_COLOR:
                                iconId = R.mipmap.statusyellow;
                                break;
                            case ORANGE_COLOR:
                                iconId = R.mipmap.statusorange;
                                break;
                            case PINK_COLOR:
                                iconId = R.mipmap.statusviolet;
                                break;
                            default:
                                break;
                        }
                        techFunction = "status";
                        channel="IN1";
                        break;
                    case R.id.in2_radio:
                        iconChooser.removeAllViews();
                        iconChooser.addView(statusView);
                        onText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        offText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                        switch (colorId){
                            case BLUE_COLOR:
                                iconId = R.mipmap.statusblue;
                                break;
                            case AQUA_COLOR:
                                iconId = R.mipmap.statusturq;
                                break;
                            case YELLOW_COLOR:
                                iconId = R.mipmap.statusyellow;
                                break;
                            case ORANGE_COLOR:
                                iconId = R.mipmap.statusorange;
                                break;
                            case PINK_COLOR:
                                iconId = R.mipmap.statusviolet;
                                break;
                            default:
                                break;
                        }
                        techFunction = "status";
                        channel="IN2";
                        break;
                    case R.id.in3_radio:
                        iconChooser.removeAllViews();
                        iconChooser.addView(statusView);
                        onText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        offText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                        switch (colorId){
                            case BLUE_COLOR:
                                iconId = R.mipmap.statusblue;
                                break;
                            case AQUA_COLOR:
                                iconId = R.mipmap.statusturq;
                                break;
                            case YELLOW_COLOR:
                                iconId = R.mipmap.statusyellow;
                                break;
                            case ORANGE_COLOR:
                                iconId = R.mipmap.statusorange;
                                break;
                            case PINK_COLOR:
                                iconId = R.mipmap.statusviolet;
                                break;
                            default:
                                break;
                        }
                        techFunction = "status";
                        channel="IN3";
                        break;
                    default:
                        break;
                }
            }
        }
    };

    View.OnClickListener colorPickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Marks the tapped colour with the marker drawable, clears the others to transparent
            // and repaints all three tile images in that colour. iconId is not changed here;
            // getManualDataFromView derives it again from colorId and techFunction when the widget
            // is added.
            switch (view.getId()){
                case R.id.manAqua:
                    colorId = AQUA_COLOR;
                    colorBlue.setBackgroundColor(Color.TRANSPARENT);
                    colorAqua.setBackground(getResources().getDrawable(R.drawable.marker_small));
                    colorYellow.setBackgroundColor(Color.TRANSPARENT);
                    colorOrange.setBackgroundColor(Color.TRANSPARENT);
                    colorPink.setBackgroundColor(Color.TRANSPARENT);
                    onIcon.setImageResource(R.mipmap.onturq);
                    offIcon.setImageResource(R.mipmap.offturq);
                    statusIcon.setImageResource(R.mipmap.statusturq);
                    break;
                case R.id.manBlue:
                    colorId = BLUE_COLOR;
                    colorBlue.setBackground(getResources().getDrawable(R.drawable.marker_small));
                    colorAqua.setBackgroundColor(Color.TRANSPARENT);
                    colorYellow.setBackgroundColor(Color.TRANSPARENT);
                    colorOrange.setBackgroundColor(Color.TRANSPARENT);
                    colorPink.setBackgroundColor(Color.TRANSPARENT);
                    onIcon.setImageResource(R.mipmap.onblue);
                    offIcon.setImageResource(R.mipmap.offblue);
                    statusIcon.setImageResource(R.mipmap.statusblue);
                    break;
                case R.id.manOrange:
                    colorId = ORANGE_COLOR;
                    colorBlue.setBackgroundColor(Color.TRANSPARENT);
                    colorAqua.setBackgroundColor(Color.TRANSPARENT);
                    colorYellow.setBackgroundColor(Color.TRANSPARENT);
                    colorOrange.setBackground(getResources().getDrawable(R.drawable.marker_small));
                    colorPink.setBackgroundColor(Color.TRANSPARENT);
                    onIcon.setImageResource(R.mipmap.onorange);
                    offIcon.setImageResource(R.mipmap.offorange);
                    statusIcon.setImageResource(R.mipmap.statusorange);
                    break;
                case R.id.manPink:
                    colorId = PINK_COLOR;
                    colorBlue.setBackgroundColor(Color.TRANSPARENT);
                    colorAqua.setBackgroundColor(Color.TRANSPARENT);
                    colorYellow.setBackgroundColor(Color.TRANSPARENT);
                    colorOrange.setBackgroundColor(Color.TRANSPARENT);
                    colorPink.setBackground(getResources().getDrawable(R.drawable.marker_small));
                    onIcon.setImageResource(R.mipmap.onviolet);
                    offIcon.setImageResource(R.mipmap.offviolet);
                    statusIcon.setImageResource(R.mipmap.statusviolet);
                    break;
                case R.id.manYellow:
                    colorId = YELLOW_COLOR;
                    colorBlue.setBackgroundColor(Color.TRANSPARENT);
                    colorAqua.setBackgroundColor(Color.TRANSPARENT);
                    colorYellow.setBackground(getResources().getDrawable(R.drawable.marker_small));
                    colorOrange.setBackgroundColor(Color.TRANSPARENT);
                    colorPink.setBackgroundColor(Color.TRANSPARENT);
                    onIcon.setImageResource(R.mipmap.onyellow);
                    offIcon.setImageResource(R.mipmap.offyellow);
                    statusIcon.setImageResource(R.mipmap.statusyellow);
                    break;
                default:
                    break;
            }
        }
    };

    View.OnClickListener colorPickerListenerA = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Does the same for the auto screen's buttons and changes the same shared colorId and
            // tile images. getAutoDataFromView recomputes iconId from them.
            switch (view.getId()){
                case R.id.manAqua:
                    colorId = AQUA_COLOR;
                    colorBlueA.setBackgroundColor(Color.TRANSPARENT);
                    colorAquaA.setBackground(getResources().getDrawable(R.drawable.marker_small));
                    colorYellowA.setBackgroundColor(Color.TRANSPARENT);
                    colorOrangeA.setBackgroundColor(Color.TRANSPARENT);
                    colorPinkA.setBackgroundColor(Color.TRANSPARENT);
                    onIcon.setImageResource(R.mipmap.onturq);
                    offIcon.setImageResource(R.mipmap.offturq);
                    statusIcon.setImageResource(R.mipmap.statusturq);
                    break;
                case R.id.manBlue:
                    colorId = BLUE_COLOR;
                    colorBlueA.setBackground(getResources().getDrawable(R.drawable.marker_small));
                    colorAquaA.setBackgroundColor(Color.TRANSPARENT);
                    colorYellowA.setBackgroundColor(Color.TRANSPARENT);
                    colorOrangeA.setBackgroundColor(Color.TRANSPARENT);
                    colorPinkA.setBackgroundColor(Color.TRANSPARENT);
                    onIcon.setImageResource(R.mipmap.onblue);
                    offIcon.setImageResource(R.mipmap.offblue);
                    statusIcon.setImageResource(R.mipmap.statusblue);
                    break;
                case R.id.manOrange:
                    colorId = ORANGE_COLOR;
                    colorBlueA.setBackgroundColor(Color.TRANSPARENT);
                    colorAquaA.setBackgroundColor(Color.TRANSPARENT);
                    colorYellowA.setBackgroundColor(Color.TRANSPARENT);
                    colorOrangeA.setBackground(getResources().getDrawable(R.drawable.marker_small));
                    colorPinkA.setBackgroundColor(Color.TRANSPARENT);
                    onIcon.setImageResource(R.mipmap.onorange);
                    offIcon.setImageResource(R.mipmap.offorange);
                    statusIcon.setImageResource(R.mipmap.statusorange);
                    break;
                case R.id.manPink:
                    colorId = PINK_COLOR;
                    colorBlueA.setBackgroundColor(Color.TRANSPARENT);
                    colorAquaA.setBackgroundColor(Color.TRANSPARENT);
                    colorYellowA.setBackgroundColor(Color.TRANSPARENT);
                    colorOrangeA.setBackgroundColor(Color.TRANSPARENT);
                    colorPinkA.setBackground(getResources().getDrawable(R.drawable.marker_small));
                    onIcon.setImageResource(R.mipmap.onviolet);
                    offIcon.setImageResource(R.mipmap.offviolet);
                    statusIcon.setImageResource(R.mipmap.statusviolet);
                    break;
                case R.id.manYellow:
                    colorId = YELLOW_COLOR;
                    colorBlueA.setBackgroundColor(Color.TRANSPARENT);
                    colorAquaA.setBackgroundColor(Color.TRANSPARENT);
                    colorYellowA.setBackground(getResources().getDrawable(R.drawable.marker_small));
                    colorOrangeA.setBackgroundColor(Color.TRANSPARENT);
                    colorPinkA.setBackgroundColor(Color.TRANSPARENT);
                    onIcon.setImageResource(R.mipmap.onyellow);
                    offIcon.setImageResource(R.mipmap.offyellow);
                    statusIcon.setImageResource(R.mipmap.statusyellow);
                    break;
                default:
                    break;
            }
        }
    };

    boolean getAutoDataFromView(){
        // Completes the selected list entry in place. Phone number, name, colour, icon, state and
        // active flag are overwritten; function, channel, password and admin flag stay as parsed
        // from the reply. iconId follows the entry's function and colorId, so "off" with colorId 2
        // gives R.mipmap.offturq. Returns true when the formatted number is not empty.
        boolean result = false;

        widgetData.phoneNumber = formatTheNumber(phoneNumberBox.getText().toString(),countryPrefix);
        widgetData.friendlyName = widgetNameAuto.getText().toString();
        widgetData.colorId = colorId;
        switch (widgetData.techFunction){
            case "on":
                switch (colorId){
                    case BLUE_COLOR:
                        iconId = R.mipmap.onblue;
                        break;
                    case AQUA_COLOR:
                        iconId = R.mipmap.onturq;
                        break;
                    case YELLOW_COLOR:
                        iconId = R.mipmap.onyellow;
                        break;
                    case ORANGE_COLOR:
                        iconId = R.mipmap.onorange;
                        break;
                    case PINK_COLOR:
                        iconId = R.mipmap.onviolet;
                        break;
                    default:
                        break;
                }
                break;
            case "off":
                switch (colorId){
                    case BLUE_COLOR:
                        iconId = R.mipmap.offblue;
                        break;
                    case AQUA_COLOR:
                        iconId = R.mipmap.offturq;
                        break;
                    case YELLOW_COLOR:
                        iconId = R.mipmap.offyellow;
                        break;
                    case ORANGE_COLOR:
                        iconId = R.mipmap.offorange;
                        break;
                    case PINK_COLOR:
                        iconId = R.mipmap.offviolet;
                        break;
                    default:
                        break;
                }
                break;
            case "status":
                switch (colorId){
                    case BLUE_COLOR:
                        iconId = R.mipmap.statusblue;
                        break;
                    case AQUA_COLOR:
                        iconId = R.mipmap.statusturq;
                        break;
                    case YELLOW_COLOR:
                        iconId = R.mipmap.statusyellow;
                        break;
                    case ORANGE_COLOR:
                        iconId = R.mipmap.statusorange;
                        break;
                    case PINK_COLOR:
                        iconId = R.mipmap.statusviolet;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        widgetData.iconId = iconId;
        widgetData.state = stateId;
        widgetData.isActive=activeStatus;
        if (!widgetData.phoneNumber.equals("")) result = true;

        return result;
    }

    boolean getManualDataFromView(){
        // Builds a new WidgetConfigData from the manual screen, so nothing from an earlier auto
        // choice carries over. iconId follows techFunction and colorId, so "on" with colorId 5
        // gives R.mipmap.onviolet. backColorId is not set and keeps the value a new object starts
        // with.
        boolean result = false;
        widgetData = new WidgetConfigData();
        widgetData.friendlyName = widgetNameManual.getText().toString();
        widgetData.techFunction = techFunction;
        widgetData.channel = channel;
        widgetData.isActive = activeStatus;
        widgetData.phoneNumber = formatTheNumber(phoneNumberBox.getText().toString(),countryPrefix);
        widgetData.password = password.getText().toString();
        widgetData.isAdmin = adminRoleCheck.isChecked();
        widgetData.colorId = colorId;
        switch (techFunction){
            case "on":
                switch (colorId){
                    case BLUE_COLOR:
                        iconId = R.mipmap.onblue;
                        break;
                    case AQUA_COLOR:
                        iconId = R.mipmap.onturq;
                        break;
                    case YELLOW_COLOR:
                        iconId = R.mipmap.onyellow;
                        break;
                    case ORANGE_COLOR:
                        iconId = R.mipmap.onorange;
                        break;
                    case PINK_COLOR:
                        iconId = R.mipmap.onviolet;
                        break;
                    default:
                        break;
                }
                break;
            case "off":
                switch (colorId){
                    case BLUE_COLOR:
                        iconId = R.mipmap.offblue;
                        break;
                    case AQUA_COLOR:
                        iconId = R.mipmap.offturq;
                        break;
                    case YELLOW_COLOR:
                        iconId = R.mipmap.offyellow;
                        break;
                    case ORANGE_COLOR:
                        iconId = R.mipmap.offorange;
                        break;
                    case PINK_COLOR:
                        iconId = R.mipmap.offviolet;
                        break;
                    default:
                        break;
                }
                break;
            case "status":
                switch (colorId){
                    case BLUE_COLOR:
                        iconId = R.mipmap.statusblue;
                        break;
                    case AQUA_COLOR:
                        iconId = R.mipmap.statusturq;
                        break;
                    case YELLOW_COLOR:
                        iconId = R.mipmap.statusyellow;
                        break;
                    case ORANGE_COLOR:
                        iconId = R.mipmap.statusorange;
                        break;
                    case PINK_COLOR:
                        iconId = R.mipmap.statusviolet;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        widgetData.iconId = iconId;
        widgetData.state = stateId;
        if (!widgetData.phoneNumber.equals("")) result = true;

        return result;
    }

    //Zapis danych na temat widgetu danego ID
    static void saveWidgetDataInShared( Context context, int appWidgetId,
                                               WidgetConfigData wConfig){
        // Writes all eleven settings of one widget through a single editor. apply() updates the
        // in-memory values at once and writes to disk in the background.
        // deleteWidgetDataFromShared removes the same eleven keys.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE).edit();
        prefs.putString(PREF_PHONE_NUM+appWidgetId,wConfig.phoneNumber);
        prefs.putString(PREF_PASSWORD+appWidgetId,wConfig.password);
        prefs.putString(PREF_WIDGET_NAME+appWidgetId, wConfig.friendlyName);
        prefs.putString(PREF_FUNCTION+appWidgetId, wConfig.techFunction);
        prefs.putString(PREF_CHANNEL+appWidgetId, wConfig.channel);
        prefs.putInt(PREF_COLOR+appWidgetId, wConfig.colorId);
        prefs.putInt(PREF_ICON+appWidgetId, wConfig.iconId);
        prefs.putInt(PREF_BACK_COLOR+appWidgetId, wConfig.backColorId);
        prefs.putBoolean(PREF_ACTIVE+appWidgetId, wConfig.isActive);
        prefs.putBoolean(PREF_IS_ADMIN+appWidgetId, wConfig.isAdmin);
        prefs.putInt(PREF_STATE+appWidgetId, wConfig.state);
        prefs.apply();
    }

    static void saveStatePref(Context context, int appWidgetId, int state){
        // Rewrites only the state key of one widget and leaves its other settings untouched.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE).edit();
        prefs.putInt(PREF_STATE+appWidgetId, state);
        prefs.apply();
    }

    static void saveActivePref(Context context, int appWidgetId, boolean aStatus){
        // Rewrites only the active flag of one widget.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE).edit();
        prefs.putBoolean(PREF_ACTIVE+appWidgetId, aStatus);
        prefs.apply();
    }

    static WidgetConfigData loadWidgetDataFromShared(Context context, int appWidgetId){
        // Missing keys fall back to "" for strings, 0 for numbers and false for flags. A widget
        // with no stored data therefore yields an empty object whose colorId 0 matches no colour
        // constant.
        WidgetConfigData wData = new WidgetConfigData();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        wData.friendlyName = prefs.getString(PREF_WIDGET_NAME + appWidgetId,"");
        wData.techFunction = prefs.getString(PREF_FUNCTION + appWidgetId,"");
        wData.channel = prefs.getString(PREF_CHANNEL + appWidgetId,"");
        wData.phoneNumber = prefs.getString(PREF_PHONE_NUM + appWidgetId,"");
        wData.password = prefs.getString(PREF_PASSWORD + appWidgetId,"");
        wData.colorId = prefs.getInt(PREF_COLOR + appWidgetId,0);
        wData.backColorId = prefs.getInt(PREF_BACK_COLOR + appWidgetId, 0);
        wData.iconId = prefs.getInt(PREF_ICON + appWidgetId,0);
        wData.isActive = prefs.getBoolean(PREF_ACTIVE + appWidgetId,false);
        wData.isAdmin = prefs.getBoolean(PREF_IS_ADMIN + appWidgetId,false);
        wData.state = prefs.getInt(PREF_STATE + appWidgetId, 0);
        return wData;
    }

    static String loadPhoneNumPref(Context context, int appWidgetId){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        // Reads with a null default and turns null into "", so callers never receive null.
        String phoneNum = prefs.getString(PREF_PHONE_NUM + appWidgetId, null);
        if(phoneNum == null) phoneNum="";
        return phoneNum;
    }

    static String loadFunctionPref(Context context, int appWidgetId){
        String functionName;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        // A missing key gives "", which matches none of "on", "off" or "status".
        functionName = prefs.getString(PREF_FUNCTION+appWidgetId,"");
        return functionName;
    }

    static String loadChannelPref(Context context, int appWidgetId){
        String channelName;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        // A missing key gives "".
        channelName = prefs.getString(PREF_CHANNEL + appWidgetId,"");
        return channelName;
    }

    static boolean loadAdminPref(Context context, int appWidgetId){
        boolean status;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        // A missing key gives false.
        status = prefs.getBoolean(PREF_IS_ADMIN + appWidgetId, false);
        return status;
    }

    static void deleteWidgetDataFromShared(Context context, int appWidgetId){
        // Removes the eleven keys that saveWidgetDataInShared writes. The id list in
        // "AppWidgetIds" is separate and is handled by deleteWidgetInfo.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE).edit();
        prefs.remove(PREF_PHONE_NUM + appWidgetId);
        prefs.remove(PREF_PASSWORD + appWidgetId);
        prefs.remove(PREF_WIDGET_NAME + appWidgetId);
        prefs.remove(PREF_FUNCTION + appWidgetId);
        prefs.remove(PREF_CHANNEL + appWidgetId);
        prefs.remove(PREF_ACTIVE + appWidgetId);
        prefs.remove(PREF_IS_ADMIN + appWidgetId);
        prefs.remove(PREF_COLOR + appWidgetId);
        prefs.remove(PREF_ICON + appWidgetId);
        prefs.remove(PREF_BACK_COLOR + appWidgetId);
        prefs.remove(PREF_STATE + appWidgetId);
        prefs.apply();
    }

    static void saveWidgetInfoPref(Context context, int widgetId){
        // Appends the id to a list in the "AppWidgetIds" file: widgetCnt holds the count and
        // widgetId_<n> holds the n-th id. From an empty file, the first call writes widgetId_0 and
        // a count of 1; with a count of 3, the id goes to widgetId_3 and the count becomes 4. Ids
        // are not checked for duplicates.
        SharedPreferences appWidgetIds = context.getSharedPreferences("AppWidgetIds", MODE_PRIVATE);
        SharedPreferences.Editor editor = appWidgetIds.edit();
        int widgetCnt = appWidgetIds.getInt("widgetCnt",0);
        if (widgetCnt > 0){
            editor.putInt("widgetId_"+widgetCnt, widgetId);
            editor.putInt("widgetCnt",widgetCnt + 1);
            editor.apply();
        }else{
            editor.putInt("widgetCnt",1);
            editor.putInt("widgetId_"+0,widgetId);
            editor.apply();
        }
    }

    static void clearWidgetInfo(Context context){
        // Removes every entry of the id list, widgetCnt included, so the next saveWidgetInfoPref
        // starts again at index 0.
        SharedPreferences appWidgetIds = context.getSharedPreferences("AppWidgetIds", MODE_PRIVATE);
        SharedPreferences.Editor editor = appWidgetIds.edit();
        editor.clear();
        editor.apply();
    }

    static int getWidgetIndex(Context context, int widgetId){
        // Scans slots 0 to widgetCnt-1 and returns the first slot holding widgetId, or -1. Slots
        // removed by deleteWidgetInfo read as 0 through the default. For example, with ids 11, 12
        // and 13 stored and a count of 3, asking for 12 returns 1.
        SharedPreferences appWidgetIds = context.getSharedPreferences("AppWidgetIds",MODE_PRIVATE);
        int widgetCnt = appWidgetIds.getInt("widgetCnt",0);
        int resultWidgetIndex=-1;
        for (int i = 0; i < widgetCnt; i++) {
            if(appWidgetIds.getInt("widgetId_" + i, 0) == widgetId) {
                resultWidgetIndex = i;
                break;
            }
        }
        return resultWidgetIndex;
    }

    /**
     * Removes the entry at widgetIndex, as found by getWidgetIndex. widgetCnt is not decreased.
     */
    static void deleteWidgetInfo(Context context, int widgetIndex){
        SharedPreferences appWidgetIds = context.getSharedPreferences("AppWidgetIds", MODE_PRIVATE);
        SharedPreferences.Editor editor = appWidgetIds.edit();
        editor.remove("widgetId_"+widgetIndex);
        editor.apply();
    }
    /**
     * Makes one row per entry, in the same order. An empty name shows no_name_text. The
     * description is a resource text with the channel and ")" appended, so "status" on "IN1" reads
     * as the status_function_descryption text followed by "IN1)". An unknown function gives an
     * empty description, and every row starts unselected.
     */
    private List<ConfigData> mapWidgetToConfigData(List<WidgetConfigData> wConfigList){
        String name,function,message;
        List<ConfigData> cDataList = new ArrayList<ConfigData>();
        for (WidgetConfigData w: wConfigList){
            message = "";
            name = w.friendlyName;
            if (name.equals("")) name = getResources().getString(R.string.no_name_text);
            function = w.techFunction;
            switch (function){
                case "on":
                    message = getResources().getString(R.string.on_function_descryption)+w.channel+")";
                    break;
                case "off":
                    message = getResources().getString(R.string.off_function_descryption)+w.channel+")";
                    break;
                case "status":
                    message = getResources().getString(R.string.status_function_descryption)+w.channel+")";
                    break;
                default:
                    break;
            }
            cDataList.add(new ConfigData(name, message,false));
        }

        return cDataList;
    }

    public void showWaitNotification(){
        // Starts a wait only when the dialog is not already open, so a second press does not start
        // another timer. After 60000 ms, that is 60 seconds, the background thread calls
        // publishProgress. onProgressUpdate then runs on the UI thread and, if the dialog is still
        // open, closes it and shows no_data_msg.
        if (!progressDialog.isShowing()){
            progressDialog.show();
            waitTimer = new AsyncTask<Void,Integer,Void>(){
                @Override
                protected void onProgressUpdate(Integer... values){
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();

                        Toast.makeText(WidgetConfiguratorActivity.this , getResources().getString(R.string.no_data_msg), Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                protected Void doInBackground(Void... params){
                    // cancel(true) from hideWaitNotification interrupts this sleep.
                    // publishProgress does nothing for a cancelled task, so no timeout toast
                    // follows.
                    try {
                        Thread.sleep(60000);
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                    publishProgress();
                    return null;
                }
            }.execute();
        }
    }

    public void hideWaitNotification(){
        // Dismisses only when the dialog is showing, so calling this with no wait in progress
        // leaves the dialog alone.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        // The timer of this wait is stopped, so it cannot close the dialog of a later request.
        if (waitTimer != null) waitTimer.cancel(true);
    }

    //zgody na dostęp do uprawnień
    @RequiresApi( api = Build.VERSION_CODES.M)
    public void getPermissionToSms(){
        // Checks only SEND_SMS but asks for send, read and receive together. When SEND_SMS is
        // already held, contacts are checked right away; otherwise that check waits until the SMS
        // answer reaches onRequestPermissionsResult, so only one request is open at a time. The
        // rationale toast appears when the user has declined before.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED){
            permissionStatus = false;
            if(shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)){
                Toast.makeText(this, getResources().getString(R.string.permission_explanation), Toast.LENGTH_LONG).show();
            }
            requestPermissions( new String[]{ Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS},
                    SMS_PERMISSIONS_REQUEST);
        }else{
            permissionStatus = true;
            getPermissionToContacts();
        }
    }

    @RequiresApi( api = Build.VERSION_CODES.M)
    public void getPermissionToContacts(){
        // Sets contactPermission directly when access is already granted; otherwise it asks and
        // leaves the answer to onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
            contactPermission = false;
            requestPermissions( new String[]{ Manifest.permission.READ_CONTACTS},
                    CONTACTS_PERMISSIONS_REQUEST);
        }else{
            contactPermission = true;
        }
    }

    @RequiresApi( api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int permissionsRequestCode, @NonNull String[] perms, @NonNull int[] permissionsResults){
        // SMS access counts as granted when three results arrive and the first two, send and read,
        // are granted; for example, granted, granted, denied still sets permissionStatus. A
        // refusal leaves permissionStatus false and shows permission_denied in either branch. In
        // both cases the contacts check follows.
        if (permissionsRequestCode == SMS_PERMISSIONS_REQUEST){
            if (permissionsResults.length == 3 && permissionsResults[0] == PackageManager.PERMISSION_GRANTED && permissionsResults[1] == PackageManager.PERMISSION_GRANTED){
                //uzyskano zgode, informacja
                Toast.makeText(this, getResources().getString(R.string.permission_granted_msg), Toast.LENGTH_SHORT).show();
                permissionStatus = true;
            }else{
                //Apka działa, ale komunikacja z urządzeniem jest nie możliwa
                if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)){
                    Toast.makeText(this, getResources().getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(this, getResources().getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                }
            }
            getPermissionToContacts();
        }else if (permissionsRequestCode == CONTACTS_PERMISSIONS_REQUEST){
            // A granted contacts answer adds the picker button to the first screen at once.
            if (permissionsResults.length == 1 && permissionsResults[0] == PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, getResources().getString(R.string.contact_permission_granted), Toast.LENGTH_SHORT).show();
                contactPermission = true;
                contactButtonContener.removeAllViews();
                contactButtonContener.addView(contactButtonView);
            }else{
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)){
                    Toast.makeText(this, getResources().getString(R.string.contact_permission_denied), Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(this, getResources().getString(R.string.contact_permission_denied), Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            // Codes other than the two requested here go to the default handling.
            super.onRequestPermissionsResult(permissionsRequestCode, perms, permissionsResults);
        }
    }

    @Override
    public void onBackPressed() {
        //Wyjście z programu przy przycisku <- w odpowiednim momencie, w pozostałych tylko powrót do poprzedniego kroku
        if (step == GET_CONFIG_STEP){
            // The activity closes only on a second press within 2000 ms. The first press sets the
            // flag and shows exit_info, and the posted Runnable clears the flag after two seconds,
            // so a later press starts over.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.exit_info), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }else{
            // Other steps go back one screen. The list, manual and load-last screens return to the
            // first screen; the auto screen returns to the list with its selection kept.
            switch (step){
                case CHOOSE_CONFIG_STEP:
                    sceneForSteps.removeAllViews();
                    sceneForSteps.addView(getNumberAndPinStepView);
                    step = GET_CONFIG_STEP;
                    break;
                case ADD_WIDGET_FROM_MANUAL_STEP:
                    sceneForSteps.removeAllViews();
                    sceneForSteps.addView(getNumberAndPinStepView);
                    step = GET_CONFIG_STEP;
                    break;
                // While waiting, back only closes the wait dialog and returns the step. The SMS
                // receiver stays registered until a reply arrives, a new request starts or the
                // screen is paused.
                case WAIT_FOR_CONFIG_STEP:
                    //Opcja dla kroku czekania
                    step = GET_CONFIG_STEP;
                    hideWaitNotification();
                    break;
                case LOAD_LAST_CONFIG:
                    sceneForSteps.removeAllViews();
                    sceneForSteps.addView(getNumberAndPinStepView);
                    step = GET_CONFIG_STEP;
                    break;
                case ADD_WIDGET_FROM_AUTO_STEP:
                    sceneForSteps.removeAllViews();
                    sceneForSteps.addView(chooseConfigStepView);
                    step = CHOOSE_CONFIG_STEP;
                    break;
                default:
                    break;
            }

        }
    }

    private void getConfigFromDevice(final String phoneNumber, String sPin){
        String pin = sPin;
        // With no PIN entered, the request text is "getconfig"; otherwise it is the PIN itself,
        // passed to sendDataToDevice below.
        if (pin.equals("")) pin = "getconfig";
        //utworzenie obiektu nasłuchu, który go wyrejestruje i ustawi dalszy rozwój akcji
        // A receiver left from an earlier request that was backed out of is dropped first.
        if (broadcastRegistered) unregisterReceiver(smsBroadcastReceiver);
        // The receiver is registered before the SMS is sent, so it is listening when the reply
        // arrives. Its listener acts only on messages whose sender equals the formatted
        // phoneNumber exactly. Messages from other senders are ignored, and the receiver stays
        // registered.
        smsBroadcastReceiver = new SmsBroadcastReceiver(phoneNumber);
        registerReceiver(smsBroadcastReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        broadcastRegistered=true;
        smsBroadcastReceiver.setListener(new SmsBroadcastReceiver.Listener() {
            @Override
            public void onTextReceived(String phoneNum, String content) {
                if (phoneNum.equals(phoneNumber)){
                    // A matching sender always ends the wait: the receiver is unregistered and the
                    // dialog hidden whether or not the text parses. Only a parsed reply is stored
                    // and turned into the list screen; an unparsable one leaves the first screen
                    // shown.
                    if (smsReader.parseData(content)==true){
                        //Zapis danych do preferencji
                        SharedPreferences.Editor editor = getSharedPreferences("Config_data", MODE_PRIVATE).edit();
                        // The raw reply is kept per phone number. The next getConfigButton press
                        // for that number then offers loadPreviousConfig instead of sending a new
                        // SMS.
                        editor.putString("config_message_" + phoneNum,content);
                        //Opcja aktualizacji poprzednich danych przy wyborze kontaktu z listy  telefonu
                        editor.putString("previous_number", previousNumber);
                        editor.putString("previous_contact", previousContactName);
                        editor.putString("previous_pin", previousPin);
                        editor.apply();

                        widgetList = smsReader.getWidgetData();

                        // Rebuilds the list in the same way as loadLast: the old list is emptied,
                        // a new one is mapped from the parsed entries and a fresh adapter with
                        // single selection is set.
                        configList.clear();
                        configList = mapWidgetToConfigData(widgetList);

                        itemAdapter = new ConfigItemAdapter(configList);

                        itemAdapter.setOnItemClickListener(new ConfigItemAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View itemView, int position) {
                                for (int i=0; i < configList.size(); i++){
                                    if (i != position) configList.get(i).setSelection(false);
                                }
                                configList.get(position).setSelection(true);
                                itemAdapter.notifyDataSetChanged();
                            }
                        });
                        availableConfigList = chooseConfigStepView.findViewById(R.id.available_configs_list);
                        availableConfigList.setAdapter(itemAdapter);
                        availableConfigList.setLayoutManager(new LinearLayoutManager(WidgetConfiguratorActivity.this));
                        //Pokazanie listy z dostępną konfiguracją
                        step = CHOOSE_CONFIG_STEP;
                        sceneForSteps.removeAllViews();
                        sceneForSteps.addView(chooseConfigStepView);
                    }
                    unregisterReceiver(smsBroadcastReceiver);
                    broadcastRegistered=false;
                    hideWaitNotification();
                }
            }
        });
        // Sent only after the listener is in place. The reply is handled asynchronously by the
        // listener above.
        smsSender.sendDataToDevice(phoneNumber,pin);
    }

    String formatTheNumber(String number, String prefix){
        // Removes spaces only, by splitting on " " and joining the parts; other characters such as
        // dashes stay. The prefix is added unless the number already starts with it or contains
        // "+" anywhere. With prefix "48": "600 100 200" gives "48600100200", "+48 600 100 200"
        // gives "+48600100200", and "48600100200" stays as it is.
        String[] numberPart = number.split(" ");
        String formattedNumber="";
        for (String s: numberPart){
            formattedNumber+=s;
        }
        if (!formattedNumber.startsWith(prefix) && !formattedNumber.contains("+")){
            formattedNumber=prefix+formattedNumber;
        }
        return formattedNumber;
    }

    public void getAvailableAppVersion(){
        // Fetches the published version in the background, then publishProgress moves the
        // comparison to the UI thread, where the update dialog can be shown. Both versions are
        // read as floats. A value that fails to parse stays 0, so a null current version leaves
        // both at 0 and no dialog appears. A current "1.2" against an available "1.3" opens the
        // dialog.
        new AsyncTask<Void, Void, Void>(){
            String availableVersion = null;
            String current = null;
            float currentFloat=0f;
            float availableFloat=0f;

        @Override
        protected void onProgressUpdate(Void... voids) {
            super.onProgressUpdate(voids);
            current = getCurrentAppVersion();
            try {
                currentFloat = Float.valueOf(current);
                availableFloat = Float.valueOf(availableVersion);
            }catch (Exception e){
                e.printStackTrace();
            }
            if (currentFloat < availableFloat){
                showUpdateDialog();
            }
            Log.i("test", "Biezaca: "+ current +" Dostepna: "+ availableVersion);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // UpdateWatcher.getAvailableVersion runs here, off the UI thread.
            availableVersion = UpdateWatcher.getAvailableVersion();
            publishProgress();
            return null;
        }
    }.execute();
    }

    String getCurrentAppVersion(){
        // Returns the versionName of this package, or null if the package cannot be found.
        String currentVersion = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            currentVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersion;
    }

    private void showUpdateDialog(){
        // Shows the update prompt. The answer reaches onFinishConfirmRequest of this activity.
        FragmentManager fm = getSupportFragmentManager();
        ConfirmDialogA confirmDialog = ConfirmDialogA.newInstance(getResources().getString(R.string.update_header),
                getResources().getString(R.string.update_info_label),
                getResources().getString(R.string.download_button));
        confirmDialog.show(fm,"fragment_confirmation");
    }

    @Override
    public void onFinishConfirmRequest(boolean isAgree){
        // On agreement, opens the download page through ACTION_VIEW. A refusal does nothing.
        if (isAgree){
            Intent intentA = new Intent(Intent.ACTION_VIEW);
            intentA.setData(Uri.parse("http://www.app.vendor.example/widget"));
            startActivity(intentA);
        }
    }
}
