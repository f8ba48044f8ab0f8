package com.solvalix.estrelka;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

// Хранит ссылки на представления строки списка
class RowViewHolder {
    /**
     * All three fields stay null until a caller assigns them.
     */
    protected ImageView icon;
    protected TextView label;
    protected CheckBox checkBox;
}
