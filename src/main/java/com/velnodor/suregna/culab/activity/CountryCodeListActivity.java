/*
 * Shows a fixed table of countries and area codes in a two-line list and returns the tapped row to
 * the caller. Each table row becomes a map with keys "name" and "code", which SimpleAdapter binds
 * to the two text lines. The click handler reads the table again by position, so list order and
 * table order must stay the same.
 */
package com.velnodor.suregna.culab.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Country / area code picker. A tap returns RESULT_OK with the extras "name" (country) and
 * "code" (area code such as "+86").
 */
public class CountryCodeListActivity extends BaseActivity {

    /**
     * Each entry is {name, code}. Codes repeat (two rows use +1), so the code alone does not
     * identify a country.
     */
    private static final String[][] COUNTRIES = {
            {"中国", "+86"}, {"中国香港", "+852"}, {"中国澳门", "+853"}, {"中国台湾", "+886"},
            {"美国", "+1"}, {"加拿大", "+1"}, {"英国", "+44"}, {"法国", "+33"}, {"德国", "+49"},
            {"意大利", "+39"}, {"西班牙", "+34"}, {"俄罗斯", "+7"}, {"日本", "+81"}, {"韩国", "+82"},
            {"新加坡", "+65"}, {"马来西亚", "+60"}, {"泰国", "+66"}, {"越南", "+84"}, {"菲律宾", "+63"},
            {"印度尼西亚", "+62"}, {"印度", "+91"}, {"阿联酋", "+971"}, {"澳大利亚", "+61"}, {"新西兰", "+64"}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_code_list);
        // The layout must contain the title fragment, cancelButton and morebutton; if any is
        // missing, a NullPointerException is thrown here.
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent("选择国家和地区");
        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.returnbutton);
        findViewById(R.id.morebutton).setVisibility(View.GONE);

        List<Map<String, String>> data = new ArrayList<>();
        for (String[] country : COUNTRIES) {
            Map<String, String> item = new HashMap<>();
            item.put("name", country[0]);
            item.put("code", country[1]);
            data.add(item);
        }
        ListView listView = (ListView) findViewById(R.id.listView);
        // text1 shows the name and text2 the code, matched by order in the two arrays.
        listView.setAdapter(new SimpleAdapter(this, data, android.R.layout.simple_list_item_2,
                new String[]{"name", "code"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // position indexes COUNTRIES directly, which holds because data was built in table
                // order with no header rows.
                intent.putExtra("name", COUNTRIES[position][0]);
                intent.putExtra("code", COUNTRIES[position][1]);
                // The caller reads the extras with the same keys the adapter maps use; finish
                // closes the picker after a single tap.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
