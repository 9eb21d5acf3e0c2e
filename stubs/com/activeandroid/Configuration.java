// Stand-in for ActiveAndroid's Configuration (com.activeandroid): the database name and the model classes to create tables for.
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Configuration {
    static final String DATABASE_NAME = "Application.db";

    final Context context;
    final List<Class<? extends Model>> modelClasses;

    private Configuration(Context context, List<Class<? extends Model>> modelClasses) {
        this.context = context;
        this.modelClasses = Collections.unmodifiableList(new ArrayList<>(modelClasses));
    }

    public static class Builder {
        private final Context context;
        private final List<Class<? extends Model>> modelClasses = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addModelClass(Class<? extends Model> modelClass) {
            modelClasses.add(modelClass);
            return this;
        }

        /**
         * Only the classes added here are kept; ActiveAndroid's own builder, given none, finds the
         * model classes by itself.
         */
        public Configuration create() {
            return new Configuration(context, modelClasses);
        }
    }
}
