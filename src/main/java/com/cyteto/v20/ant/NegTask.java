package com.cyteto.v20.ant;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.io.File;
import java.util.Calendar;

import org.apache.tools.ant.BuildException;

/**
 * Sets the license, based on demo version and processor, user and client count.
 * A new key is generated if "df" is set or no key is given.
 */
public class NegTask extends DocumentTask {
    
    protected boolean df;
    protected String k;
    protected int np;
    protected int nu;
    protected int nc;
    protected String st;
    protected String en;
    

    /**
     * If true, a demo license limited by start and end date is created
     * with a newly generated key. If false, a full version license is created.
     */
    public void setDf(boolean df) {
        this.df = df;
    }


    /**
     * Key to use for a full version license. If empty, a new key is generated.
     */
    public void setK(String k) {
        this.k = k;
    }


    public void setNp(int np) {
        this.np = np;
    }


    public void setNc(int nc) {
        this.nc = nc;
    }


    public void setNu(int nu) {
        this.nu = nu;
    }


    /**
     * "" means now
     * "+x" means today plus x days
     * "-x" means today minus x days
     * otherwise a date
     */
    public void setSt(String st) {
        this.st = st;
    }
    

    /**
     * "" means today plus 90 days
     * "+x" means today plus x days
     * "-x" means today minus x days
     * otherwise a date
     */
    public void setEn(String en) {
        this.en = en;
    }
    

    @Override
    public void execute(File file) 
        throws BuildException {
        
        try {
        
            Document document = load(file);
            
            // Null and surrounding blanks are normalized first so the prefix checks below treat a
            // missing or blank attribute as "" (now for the start, now plus 90 days for the end).
            st = st==null ? "" : st.trim();
            en = en==null ? "" : en.trim();
            
            DateTime start = new DateTime();
            int days = 0;
            if(st.startsWith("+")) {
                days = Value.toInt(st.substring(1));
            } else if(st.startsWith("-")) {
                days = -Value.toInt(st.substring(1));
            } else if(st.length()>0) {
                start = new DateTime(st, true);
            }
            // The day offset is applied even after parsing an explicit date, but stays 0 in that
            // case, so a parsed date is used unchanged. Example: st="+7" gives today plus 7 days,
            // st="-3" today minus 3 days.
            start.add(Calendar.DAY_OF_MONTH, days);
            
            DateTime end = new DateTime();
            days = 0;
            if(en.startsWith("+")) {
                days = Value.toInt(en.substring(1));
            } else if(en.startsWith("-")) {
                days = -Value.toInt(en.substring(1));
            } else if(en.length()>0) {
                end = new DateTime(en, true);
            } else {
                // An empty end defaults to 90 days after now, so a bare demo license covers about
                // three months.
                days = 90;
            }
            end.add(Calendar.DAY_OF_MONTH, days);
            
            
            // Demo licenses always get a fresh key derived from the computed start and end; a full
            // version only gets a generated key when k is null or blank.
            if(df || k==null||k.trim().length()==0) {
                k = AccessManager.getK(start, end);
            }
            
            String licenseCode = null;
            if(df) {
            
                licenseCode = AccessManager.generateDemoVersionCode(
                    k, 
                    0, 
                    start.getDateString(), 
                    end.getDateString(), 
                    nu, np, nc);
                
            } else {
                
                licenseCode = AccessManager.generateFullVersionCode(
                    k, 
                    0, 
                    nu, np, nc);
            }
            
            // The key is written back together with the code so the document holds the exact key
            // the code was generated from.
            document.setValue("LicenseKey", k);
            document.setValue("LicenseCode", licenseCode);
            
            save(document, file);
            
        } catch(Exception ex) {
            // Only the message survives; the original exception and its stack trace are dropped.
            throw new BuildException(ex.getMessage());
        }
    }
    
}
