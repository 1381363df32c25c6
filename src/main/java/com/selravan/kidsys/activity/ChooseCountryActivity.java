/*
 * Builds a country picker indexed by letter. loadCountries reads one string array per letter, A to
 * Z, and tags each item with the letter of its array; the list is then sorted with
 * pinyinComparator and shown through CountryAdapter. Touching a letter on the side bar jumps to
 * that letter's section, and typing in the filter box rebuilds the list on each change. Tapping a
 * row returns the country's name and number to the caller and closes the screen.
 */
package com.selravan.kidsys.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.sortlistview.CharacterParser;
import com.selravan.kidsys.extra.sortlistview.ClearEditText;
import com.selravan.kidsys.extra.sortlistview.CountryAdapter;
import com.selravan.kidsys.extra.sortlistview.CountryItem;
import com.selravan.kidsys.extra.sortlistview.PinyinComparator;
import com.selravan.kidsys.extra.sortlistview.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseCountryActivity extends Activity {
    private ClearEditText filterEdit;
    private CharacterParser characterParser;
    private CountryAdapter adapter;
    private PinyinComparator pinyinComparator;

    private SideBar sideBar;
    private TextView dialogText;

    private ListView listView;
    private List<CountryItem> countries;

    /**
     * The order here must follow the alphabet, because loadCountries derives each item's letter
     * from its index in this array: index 0 becomes 'A' and index 25 becomes 'Z'. Inserting or
     * reordering an entry would mislabel every letter after it.
     */
    private int[] arrayIds = new int[]{R.array.A, R.array.B, R.array.C,
            R.array.D, R.array.E, R.array.F, R.array.G, R.array.H, R.array.I,
            R.array.J, R.array.K, R.array.L, R.array.M, R.array.N, R.array.O,
            R.array.P, R.array.Q, R.array.R, R.array.S, R.array.T, R.array.U,
            R.array.V, R.array.W, R.array.X, R.array.Y, R.array.Z};

    private void initViews() {

        TextView tvTitle = (TextView) findViewById(R.id.title_bar_title_tv);
        tvTitle.setText(R.string.choose_country_title);
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        View ivLeft = findViewById(R.id.title_bar_left_iv);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();

        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialogText = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialogText);

        // The listener reads adapter and listView only when a letter is touched, and both are
        // assigned further down in initViews before any touch can arrive.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String letter) {
                // A position of -1 means no row belongs to that letter, so the list stays where it
                // is.
                int position = adapter.getPositionForSection(letter.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        listView = (ListView) findViewById(R.id.country_lvcountry);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CountryItem country = (CountryItem) adapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("name", country.getName());
                intent.putExtra("number", country.getNumber());
                // The caller receives the chosen name and number under result code 10001, not
                // RESULT_OK, so it has to check for that code.
                setResult(10001, intent);
                finish();
            }
        });

        countries = loadCountries();
        Collections.sort(countries, pinyinComparator);
        adapter = new CountryAdapter(this, countries);
        listView.setAdapter(adapter);

        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);

        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                filterCountries(sequence.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Always filters from the full countries list rather than the current one, so deleting
     * characters widens the result again. An empty filter passes the full list itself. Otherwise a
     * country is kept when its name contains filterStr or getSelling of its name starts with it,
     * and both tests are case-sensitive String checks.
     */
    private void filterCountries(String filterStr) {
        List<CountryItem> filtered = new ArrayList<>();

        if (TextUtils.isEmpty(filterStr)) {
            filtered = countries;
        } else {
            for (CountryItem country : countries) {
                String name = country.getName();
                if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toString())) {
                    filtered.add(country);
                }
            }
        }

        // Uses the same comparator as at load time; with an empty filter this re-sorts the shared
        // countries list in place.
        Collections.sort(filtered, pinyinComparator);
        adapter.updateList(filtered);
    }

    private List<CountryItem> loadCountries() {
        List<CountryItem> countries = new ArrayList<>();
        Resources resources = getResources();
        for (int i = 0; i < arrayIds.length; i++) {
            String[] entries = resources.getStringArray(arrayIds[i]);
            // A letter whose array is null or empty adds nothing.
            if (entries == null || entries.length <= 0) continue;
            for (String country : entries) {
                // Entries equal to "empty" are skipped, so an array holding only that value adds
                // no countries for its letter.
                if (country.equals("empty")) continue;
                CountryItem item = new CountryItem();
                item.setName(country);
                // For example, i = 2 gives 'A' + 2 = 'C', which matches R.array.C at that index.
                item.setLetter((char) ('A' + i));
                countries.add(item);
            }
        }
        return countries;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_country);
        initViews();
    }
}
