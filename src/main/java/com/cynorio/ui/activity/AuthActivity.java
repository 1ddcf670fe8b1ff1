/*
 * The screen fetches the city list on creation, then the companies of the selected city, and shows
 * each in a spinner whose positions match the cities and companies lists. companiesCityId records
 * the city whose companies are shown or being fetched, so that city is not fetched again. Each
 * request is kept in a field, and its listener is detached when a newer request of the same kind
 * replaces it or when the screen is destroyed, so only the latest reply reaches the listeners.
 * Sign-in runs signIn, then the app config reply, then connect, which stores the credentials,
 * connects the client and moves on to MainActivity.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.cynorio.R;
import com.cynorio.http.request.AppConfigRequest;
import com.cynorio.http.request.CitiesRequest;
import com.cynorio.http.request.CompaniesRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.AppConfig;
import com.cynorio.json.City;
import com.cynorio.json.CompaniesBatch;
import com.cynorio.json.Company;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign-in: the city list, the chosen city's companies, then login and password. Signing in checks
 * the fields, stores the company, fetches its app config (the dispatch server's address), then
 * stores the login and connects the client. The requests post their pending state on the event bus, which BaseActivity
 * shows with the progress overlay.
 */
public class AuthActivity extends BaseActivity
{
    private Spinner citySpinner;
    private Spinner companySpinner;
    private EditText loginEditText;
    private EditText passwordEditText;

    /**
     * Spinner position i is the i-th entry of these lists, because each adapter is built from
     * names taken in list order.
     */
    private final List<City> cities = new ArrayList<City>();
    private final List<Company> companies = new ArrayList<Company>();
    /**
     * The id of the city whose companies are loaded or requested; -1 means none, and resetting it
     * to -1 lets requestCompanies fetch the same city again.
     */
    private long companiesCityId = -1;

    /**
     * The latest request of each kind, kept so its listener can be detached later.
     */
    private CitiesRequest citiesRequest;
    private CompaniesRequest companiesRequest;
    private AppConfigRequest appConfigRequest;

    /**
     * A new city list makes the old companies meaningless, so both lists and companiesCityId are
     * reset before the new cities are copied in.
     */
    private final HttpRequest.OnResponseListener<City[]> citiesListener = new HttpRequest.OnResponseListener<City[]>()
    {
        @Override
        public void onResponse(City[] response)
        {
            cities.clear();
            companies.clear();
            companiesCityId = -1;

            // A null reply leaves both spinners empty, and signIn later asks for the cities again.
            if (response != null)
            {
                for (City city : response)
                {
                    cities.add(city);
                }
            }

            List<String> names = new ArrayList<String>();
            for (City city : cities)
            {
                names.add(city.name);
            }

            citySpinner.setAdapter(createAdapter(names));
            // The company spinner stays empty until the companies of a city arrive.
            companySpinner.setAdapter(createAdapter(new ArrayList<String>()));

            // The spinner reports the first selection only after a layout, so the first city's
            // companies are requested here.
            if (!cities.isEmpty())
            {
                requestCompanies(0);
            }
        }

        @Override
        public void onException(Exception exception)
        {
            showError();
        }
    };

    private final HttpRequest.OnResponseListener<CompaniesBatch> companiesListener = new HttpRequest.OnResponseListener<CompaniesBatch>()
    {
        @Override
        public void onResponse(CompaniesBatch response)
        {
            companies.clear();

            // A null reply or a null company list leaves the list empty, which signIn treats as a
            // failed load and retries.
            if (response != null && response.companies != null)
            {
                companies.addAll(response.companies);
            }

            List<String> names = new ArrayList<String>();
            for (Company company : companies)
            {
                names.add(company.name);
            }

            companySpinner.setAdapter(createAdapter(names));
        }

        @Override
        public void onException(Exception exception)
        {
            showError();
        }
    };

    private final HttpRequest.OnResponseListener<AppConfig> appConfigListener = new HttpRequest.OnResponseListener<AppConfig>()
    {
        @Override
        public void onResponse(AppConfig response)
        {
            // AppConfigRequest has stored the server address and port by now.
            if (response != null)
            {
                connect();
            }
            else
            {
                showError();
            }
        }

        @Override
        public void onException(Exception exception)
        {
            showError();
        }
    };

    private final ViewOnClickListener signInButtonClickListener = new ViewOnClickListener()
    {
        @Override
        public void onViewClick(View v)
        {
            signIn();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auth);

        citySpinner = (Spinner) findViewById(R.id.auth_spinner_city);
        companySpinner = (Spinner) findViewById(R.id.auth_spinner_company);
        loginEditText = (EditText) findViewById(R.id.auth_editText_login);
        passwordEditText = (EditText) findViewById(R.id.auth_editText_password);
        findViewById(R.id.auth_button_sign_in).setOnClickListener(signInButtonClickListener);

        // The stored credentials are filled in only on a fresh start; after a recreation the text
        // fields restore what was typed.
        if (savedInstanceState == null)
        {
            loginEditText.setText(app.getPreferences().getLogin());
            passwordEditText.setText(app.getPreferences().getPassword());
        }

        // Selecting a city again, or the selection made after the spinner's first layout, reaches
        // requestCompanies, whose companiesCityId check means city 0 is fetched once although both
        // citiesListener and this listener ask for it.
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                requestCompanies(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        requestCities();
    }

    @Override
    protected void onDestroy()
    {
        // A reply that comes after the screen is gone is dropped.
        if (citiesRequest != null)
        {
            citiesRequest.setOnResponseListener(null);
        }
        if (companiesRequest != null)
        {
            companiesRequest.setOnResponseListener(null);
        }
        if (appConfigRequest != null)
        {
            appConfigRequest.setOnResponseListener(null);
        }

        super.onDestroy();
    }

    private ArrayAdapter<String> createAdapter(List<String> names)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, names);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        return adapter;
    }

    private void requestCities()
    {
        // The previous request is detached first, so its late reply cannot overwrite the newer
        // list.
        if (citiesRequest != null)
        {
            citiesRequest.setOnResponseListener(null);
        }

        citiesRequest = new CitiesRequest(app);
        citiesRequest.setOnResponseListener(citiesListener);
        app.getRequestManager().execute(citiesRequest);
    }

    /**
     * Requests the companies of the city at the given position, unless they are already shown or
     * asked for.
     */
    private void requestCompanies(int position)
    {
        // Position -1 (no selection) and a position past the list are ignored; a city whose id
        // equals companiesCityId, say 7 and 7, is skipped because its companies are shown or on
        // the way.
        if (position < 0 || position >= cities.size() || cities.get(position).id == companiesCityId)
        {
            return;
        }

        // The id is set before the reply arrives, so a second selection of the same city meanwhile
        // does not send another request.
        companiesCityId = cities.get(position).id;

        if (companiesRequest != null)
        {
            companiesRequest.setOnResponseListener(null);
        }

        companiesRequest = new CompaniesRequest(app, companiesCityId);
        companiesRequest.setOnResponseListener(companiesListener);
        app.getRequestManager().execute(companiesRequest);
    }

    private void signIn()
    {
        // The login is trimmed but the password is taken as typed, spaces included; connect stores
        // both the same way.
        String login = loginEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();

        // Earlier error marks are cleared first, and only the first empty field gets a new one.
        loginEditText.setError(null);
        passwordEditText.setError(null);

        if (TextUtils.isEmpty(login))
        {
            loginEditText.setError(getString(R.string.error_empty_field));
            return;
        }
        if (TextUtils.isEmpty(password))
        {
            passwordEditText.setError(getString(R.string.error_empty_field));
            return;
        }

        int position = companySpinner.getSelectedItemPosition();
        // Covers no selection and a company list that is empty because it failed to load or has
        // not arrived yet.
        if (position < 0 || position >= companies.size())
        {
            // A list that failed to load is asked for again.
            if (cities.isEmpty())
            {
                requestCities();
            }
            else if (companies.isEmpty())
            {
                // Without this reset the city's id would still equal companiesCityId and
                // requestCompanies would return without fetching.
                companiesCityId = -1;
                requestCompanies(citySpinner.getSelectedItemPosition());
            }

            Utils.makeToast(this, getString(R.string.choose_company));
            return;
        }

        // The company is stored as soon as it is chosen; the login and password are stored only in
        // connect, after a usable config.
        app.getPreferences().setCompany(companies.get(position));

        if (appConfigRequest != null)
        {
            appConfigRequest.setOnResponseListener(null);
        }

        appConfigRequest = new AppConfigRequest(app);
        appConfigRequest.setOnResponseListener(appConfigListener);
        app.getRequestManager().execute(appConfigRequest);
    }

    private void connect()
    {
        app.getPreferences().setLogin(loginEditText.getText().toString().trim());
        app.getPreferences().setPassword(passwordEditText.getText().toString());
        // finish removes sign-in from the back stack, so Back on the main screen does not return
        // here.
        app.getClient().connect();

        MainActivity.start(this);
        finish();
    }

    private void showError()
    {
        Utils.makeToast(this, getString(R.string.unexpected_error));
    }

    /**
     * Returns to sign-in from anywhere, the application context included, as the only screen of a
     * new task.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context, AuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
