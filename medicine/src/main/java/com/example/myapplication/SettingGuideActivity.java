/*
 * Shows phone setting instructions for a chosen brand and model, picked with two spinners. Picking
 * a brand gives the model spinner a new adapter over that brand's model array and shows the
 * brand's general text array. Picking a model then looks up an array resource whose name is built
 * from the current brand key and the model string. The fields s, texts and brandKey are shared by
 * both listeners, so the model lookup always uses the key from the last brand selection.
 */
package com.example.myapplication;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// این کلاس راهنمای تنظیمات را بر اساس برند و مدل گوشی انتخاب‌شده نمایش می‌دهد.
public class SettingGuideActivity extends AppCompatActivity {

    Spinner spinnerBrands;
    Spinner spinnerModels;
    String[] brands;
    String[] models;
    String[] texts;
    /**
     * Scratch buffer for the notice text; each listener empties it and refills it with one array's
     * lines before showing it.
     */
    String s = "";

    /**
     * Starts as the first brand's key, so a model picked before any brand change still forms a
     * name that matches the first brand.
     */
    String brandKey = "samsung";
    ArrayAdapter<String> adapterModel;
    ArrayAdapter<String> adapterBrand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_guide);
        findViewById(R.id.btnback).setOnClickListener(view -> finish());
        TextView txtnotice = findViewById(R.id.txt12);
        //فهرست سلولی
        brands = new String[]{"سامسونگ", "هواوی", "سونی", "الجی", "شیائومی", "ایسوس", "جی ال ایکس", "نوکیا", "تکنو", "لنوو", "اسمارت", "سایر موارد"};
        // The first model list and notice text belong to brand position 0, which matches the brand
        // spinner's first entry.
        models = getResources().getStringArray(R.array.a1);
        texts = getResources().getStringArray(R.array.ar1);
        spinnerBrands = findViewById(R.id.spin1);
        spinnerModels = findViewById(R.id.spin2);
        adapterBrand = new ArrayAdapter<String>(this, R.layout.spinner_item, brands);
        // The dropdown rows use the same item layout as the closed spinner.
        adapterBrand.setDropDownViewResource(R.layout.spinner_item);
        adapterModel = new ArrayAdapter<String>(this, R.layout.spinner_item, models);
        adapterModel.setDropDownViewResource(R.layout.spinner_item);
        spinnerBrands.setAdapter(adapterBrand);
        spinnerModels.setAdapter(adapterModel);

        // Each line is followed by a newline, so lines a and b become "a\nb\n", with a trailing
        // newline.
        for (int i = 0; i < texts.length; i++) {
            s += texts[i] + "\n";
        }
        txtnotice.setText(s);
        spinnerBrands.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int i, long arg3) {
                // Starts empty; positions 0 to 11 cover all twelve brand entries, so the switch
                // always replaces it.
                String[] my = new String[0];

                s = "";
                // Position i uses arrays a(i+1) and ar(i+1), following the order of the brands
                // array, and sets the key the model listener later builds resource names from.
                switch (i) {
                    case 0:
                        my = getResources().getStringArray(R.array.a1);
                        texts = getResources().getStringArray(R.array.ar1);
                        brandKey = "samsung";
                        break;

                    case 1:
                        my = getResources().getStringArray(R.array.a2);
                        texts = getResources().getStringArray(R.array.ar2);
                        brandKey = "hovavi";
                        break;

                    case 2:
                        my = getResources().getStringArray(R.array.a3);
                        texts = getResources().getStringArray(R.array.ar3);
                        brandKey = "sony";
                        break;
                    case 3:
                        my = getResources().getStringArray(R.array.a4);
                        texts = getResources().getStringArray(R.array.ar4);
                        brandKey = "lg";
                        break;
                    case 4:
                        my = getResources().getStringArray(R.array.a5);
                        texts = getResources().getStringArray(R.array.ar5);
                        brandKey = "xiaomi";
                        break;
                    case 5:
                        my = getResources().getStringArray(R.array.a6);
                        texts = getResources().getStringArray(R.array.ar6);
                        brandKey = "asus";
                        break;
                    case 6:
                        my = getResources().getStringArray(R.array.a7);
                        texts = getResources().getStringArray(R.array.ar7);
                        brandKey = "glx";
                        break;
                    case 7:
                        my = getResources().getStringArray(R.array.a8);
                        texts = getResources().getStringArray(R.array.ar8);
                        brandKey = "nokia";
                        break;

                    case 8:
                        my = getResources().getStringArray(R.array.a9);
                        texts = getResources().getStringArray(R.array.ar9);
                        brandKey = "tekno";
                        break;
                    case 9:
                        my = getResources().getStringArray(R.array.a10);
                        texts = getResources().getStringArray(R.array.ar10);
                        brandKey = "leno";
                        break;
                    case 10:
                        my = getResources().getStringArray(R.array.a11);
                        texts = getResources().getStringArray(R.array.ar11);
                        brandKey = "smart";
                        break;
                    case 11:
                        my = getResources().getStringArray(R.array.a12);
                        texts = getResources().getStringArray(R.array.ar12);
                        brandKey = "other";
                        break;
                }


                // The activity is passed explicitly as the context because this code runs inside
                // the anonymous listener.
                adapterModel = new ArrayAdapter<String>(SettingGuideActivity.this, R.layout.spinner_item, my);


                spinnerModels.setAdapter(adapterModel);
                // Reads the field texts, which the switch has just replaced with the chosen
                // brand's text array.
                for (int j = 0; j < texts.length; j++) {
                    s += texts[j] + "\n";
                }
                txtnotice.setText(s);
            }


            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        spinnerModels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int i, long arg3) {


                String text = brandKey;
                String id_name;
                // A normal model item is joined to the key with an underscore, so key k and model
                // m1 give k_m1; the catch-all entry uses the bare brand key.
                if (!arg0.getAdapter().getItem(i).equals("همه ورژن ها")) {
                    id_name = brandKey + "_" + arg0.getAdapter().getItem(i);
                } else {
                    id_name = text;
                }
                s = "";
                // متن راهنما در آرایه‌ای به نام برند_مدل جستجو می‌شود
                int id = getResources().getIdentifier(id_name, "array", getPackageName());
                // Every key and model combination must name an existing array, since getIdentifier
                // yields 0 when no such name exists; this local texts hides the field, so the
                // brand text stored there is left unchanged.
                String[] texts = getResources().getStringArray(id);
                for (int j = 0; j < texts.length; j++) {
                    s += texts[j] + "\n";
                }
                txtnotice.setText(s);


            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

    }

}
