/*
 * Database configuration for the app, read from the raw config resource, with Pack and Score
 * returned as its model classes. On a fresh install it imports six XML puzzle packages from raw
 * resources. When upgrading from a database version below 2, it imports only the sixth package.
 */
package pl.torvitec.uorurojikku.logic;

import android.content.Context;

import pl.torvitec.database.config.impl.FileDatabaseConfiguration;
import pl.torvitec.database.exceptions.ImportException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.services.impl.XMLImportService;
import pl.torvitec.uorurojikku.R;

public class UorurojikkuConfig extends FileDatabaseConfiguration {

    public UorurojikkuConfig(Context context) {
        super(context, R.raw.config);
    }

    @Override
    public Class<? extends Model>[] getModels() {
        return new Class[] {Pack.class, Score.class};
    }

    @Override
    public void onFirstRun(Context context) {
        XMLImportService xmlImportService = XMLImportService.getInstance(context, this);
        // All six inserts share one try block. An ImportException stops the packages after the
        // failing one, and the error is only printed.
        try {
            xmlImportService.insert(context.getResources().openRawResource(R.raw.package1));
            xmlImportService.insert(context.getResources().openRawResource(R.raw.package2));
            xmlImportService.insert(context.getResources().openRawResource(R.raw.package3));
            xmlImportService.insert(context.getResources().openRawResource(R.raw.package4));
            xmlImportService.insert(context.getResources().openRawResource(R.raw.package5));
            xmlImportService.insert(context.getResources().openRawResource(R.raw.package6));
        } catch (ImportException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPostUpgrade(Context context, int oldVersion) {
        // The parent's upgrade handling runs before the package import.
        super.onPostUpgrade(context, oldVersion);
        // A fresh install already gets package6 in onFirstRun. This branch adds it for databases
        // created before version 2.
        if(oldVersion<2){
            XMLImportService xmlImportService = XMLImportService.getInstance(context, this);
            try {
                xmlImportService.insert(context.getResources().openRawResource(R.raw.package6));
            } catch (ImportException e) {
                e.printStackTrace();
            }
        }

    }
}
