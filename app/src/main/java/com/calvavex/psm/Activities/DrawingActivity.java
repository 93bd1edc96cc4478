package com.calvavex.psm.Activities;

import androidx.appcompat.app.AppCompatActivity;

public class DrawingActivity extends AppCompatActivity
{
}
