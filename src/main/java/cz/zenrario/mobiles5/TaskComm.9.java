package cz.zenrario.mobiles5;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

class TaskComm extends AsyncTask<Void, Integer, Void> {

    private ProgressDialogEx dlgProg = null;
    private Socket cliSocket = null;
    private String strLastErr = "";
    private boolean resultOK = false;
    private Context context = null;
    private SetupComm setup = null;

    public HashMap<Integer, Object> extraData = new HashMap<>();

    //----- MiniInvDownload      ------//
    //----- IN : 0=sklad, 12=grpID     ------//
    //------------------------------------------------------//
    void downloadMiniAudit() throws Exception {
        String skladKod = (String)extraData.get(0);
        String grpID = (String)extraData.get(12);

        if(!connect() || isCancelled()) return;

        // Download inventury
        publishProgress(5);
        CommCommand comm = new CommCommand(33, String.format("MiniInvRead|%s|%s", grpID, skladKod));
        if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
            synchronized (strLastErr) {strLastErr = context.getString(R.string.errComm) + comm.getErrorMessage();}
            publishProgress(-2);
            return;
        }
        disconnect();
        publishProgress(8);
        if(isCancelled()) return;

        // Rozparsovaní XMLka
        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            parser.setInput(new StringReader(GM.getXmlFromZip(comm.data, comm.dataLen)));
            GregorianCalendar current = new GregorianCalendar();
            String skPozKod = "";
            OMiniInventuraDetail miniInventuraDetail = new OMiniInventuraDetail();

            // Remove current...
            DBase.db.beginTransaction();
            DBase.db.execSQL(String.format("DELETE FROM MiniInventuraDetail WHERE SkPoziceKod LIKE '%s'", ""));

            // Load inventury to Database
            OArtikl artiklDB = new OArtikl();
            for(int eventType = parser.getEventType(); eventType!=XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if(eventType == XmlPullParser.START_TAG) {
                    String xmlTag = parser.getName();

                    if(xmlTag.equalsIgnoreCase("MiniInvData"))
                        skPozKod = parser.getAttributeValue(null, "SkladovaPozice");
                    else if(xmlTag.equalsIgnoreCase("ZasobaDetail")) {
                        if(TextUtils.isEmpty(skPozKod))
                            throw new Exception("Internal ERROR: no SkPosKod specified");

                        miniInventuraDetail.loadFromXML(parser);
                        miniInventuraDetail.skladID = skladKod;
                        miniInventuraDetail.skPozKod = skPozKod;
                        miniInventuraDetail.dtEdit = current;
                        miniInventuraDetail.save(true);

                        // Chybějící artikl založit v DB
                        if(GM.isGuidValid(miniInventuraDetail.artiklID)) {
                            artiklDB.load(miniInventuraDetail.artiklID);
                            if(!artiklDB.isValid()) {
                                artiklDB.id = miniInventuraDetail.artiklID;
                                artiklDB.kod = miniInventuraDetail.artiklKod;
                                artiklDB.katalog = miniInventuraDetail.artiklKatalog;
                                artiklDB.nazev = miniInventuraDetail.artiklNazev;
                                artiklDB.BC = miniInventuraDetail.artiklBC;
                                artiklDB.MJ = miniInventuraDetail.artiklMJ;
                                artiklDB.save();
                            }
                        }
                    }
                }
            }
            DBase.db.setTransactionSuccessful();
        }
        finally {
            try {
                if(DBase.db.inTransaction())
                    DBase.db.endTransaction();
            }
            catch (Exception e) {}
        }

        // Send OK to Activity...
        resultOK = true;
    }

    //----- MiniInvUpload    ------//
    //----- IN : 1=grpID, 2=MauID, out: Done / Exception      ------//
    //-------------------------------------------------------------//
    void uploadMiniAudit() throws Exception {
        // Dump po vyplnění miniInvDetail
        String grpID = (String)extraData.get(1);
        String invID = (String)extraData.get(2);
        Cursor cr = null;

        StringWriter strWr = new StringWriter();
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(strWr);
            serializer.startDocument("windows-1250", null);
            serializer.startTag("", "MiniInvResult");
            GM.addXmlElement(serializer, "Vystavil", CoApp.user.nazev);
            GM.addXmlElement(serializer, "Vystavil_ID", CoApp.user.id);
            GM.addXmlElement(serializer, "Group_ID", grpID);
            GM.addXmlElement(serializer, "MiniInv_ID", invID);

            // Změněné zásoby do XMLka
            OMiniInventuraDetail invDetail = new OMiniInventuraDetail();
            cr = DBase.db.rawQuery("SELECT * FROM MiniInventuraDetail", null);
            cr.moveToFirst();
            while(!cr.isAfterLast()) {
                invDetail.load(cr);
                invDetail.saveToXML(serializer);
                cr.moveToNext();
            }

            serializer.endTag(serializer.getNamespace(), serializer.getName());
            serializer.endDocument();
            serializer.flush();
        }
        catch (Exception e) {
            synchronized (strLastErr) {
                strLastErr = String.format("%s\n\n%s", context.getString(R.string.errExportData), e.getMessage());
            }
            publishProgress(-3);
            return;
        }
        finally {
            try {
                if(cr != null && !cr.isClosed())
                    cr.close();
            }
            catch (Exception e) {}
        }
        if(isCancelled() || !connect() || isCancelled()) return;

        // Send data to server
        dlgProg.setCancelable(false, R.string.msgImportRunning);
        synchronized (strLastErr) {strLastErr = context.getString(R.string.msgSendData);}
        publishProgress(7);
        CommCommand comm = new CommCommand(33, String.format("MiniInvSave|%s", strWr.toString()));
        if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
            synchronized (strLastErr) {strLastErr = context.getString(R.string.errComm) + comm.getErrorMessage();}
            publishProgress(-2);
        }
        else
            resultOK = true;
    }

    //----- downloadDocKUhrade       ------//
    //----- IN : 0=docFolder, 1=doktyp, 5=DocumentKUhradeList      ------//
    void downloadDocKUhrade() throws Exception {
        String docFolder = (String)extraData.get(0);
        int docTyp = (Integer)extraData.get(1);
        ArrayList<OHrazenyDoklad> docList = (ArrayList<OHrazenyDoklad>)extraData.get(5);

        // Connect
        if(!connect() || isCancelled()) return;

        // Download dokladů
        publishProgress(5);
        CommCommand comm = new CommCommand(33, String.format("DocKUhrade|%s|%s", docTyp == 9 ? "1" : "0", docFolder));
        if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
            synchronized (strLastErr) {strLastErr = context.getString(R.string.errComm) + comm.getErrorMessage();}
            publishProgress(-2);
            return;
        }
        disconnect();
        publishProgress(8);
        if(isCancelled()) return;

        // Rozparsovaní XMLka
        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        xmlFactoryObject.setNamespaceAware(true);
        XmlPullParser parser = xmlFactoryObject.newPullParser();
        parser.setInput(new StringReader(GM.getXmlFromZip(comm.data, comm.dataLen)));

        for(int eventType = parser.getEventType(); eventType!=XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            if(eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("Doklad")) {
                OHrazenyDoklad docDetail = new OHrazenyDoklad();
                docDetail.loadFromXML(parser);
                docList.add(docDetail);
            }
        }

        // Done
        resultOK = true;
    }

    //----- EETSendTrzba  ------//
    //----- IN : 1=uctenka, 2=prodejni misto, 3=sablona, 4=URL    ------//
    //------------------------------ OUT : Done / Exception ---//
    void EETOdeslatTrzbu() {
        OEETUctenka uctenka = (OEETUctenka)extraData.get(1);
        OEETProdejniMisto prodejniMisto = (OEETProdejniMisto)extraData.get(2);
        boolean sablona = (Boolean)extraData.get(3);
        String url = (String)extraData.get(4);

        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            synchronized (strLastErr) {strLastErr = context.getString(R.string.msgEETPrepareRequest);}
            publishProgress(7);

            // Příprava dat pro odeslání
            byte[] dataToSend = uctenka.prepareSoapRequest(prodejniMisto, sablona);

            // Try to send data
            synchronized (strLastErr) {strLastErr = context.getString(R.string.msgSendData);}
            publishProgress(7);

            uctenka.pocetOdeslani++;
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();

            if (conn instanceof HttpsURLConnection) {
                // get reference to SSL socket factory of the connection.
                HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;

                SSLContext sslContext = SSLContext.getInstance("TLSv1.1");
                sslContext.init(null, new TrustManager[] { prodejniMisto.trustManager }, null);
                SSLSocketFactory sf = sslContext.getSocketFactory();
                httpsConnection.setSSLSocketFactory(new OEETSocketFactory(sf));
            }
            conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            conn.setRequestProperty("Content-Length", String.format("%d", dataToSend.length));
            conn.setRequestProperty("SOAPAction", "http://fs.mfcr.cz/eet/OdeslaniTrzby");

            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setRequestMethod("POST");

            OutputStream os = conn.getOutputStream();
            os.write(dataToSend);
            os.flush();
            os.close();
            synchronized (strLastErr) {strLastErr = context.getString(R.string.msgFinishDataComm);}
            publishProgress(6);
            is = conn.getInputStream();

            // Read data to buffer
            baos = new ByteArrayOutputStream();
            byte[] readBuffer = new byte[1024];
            for(int readSize = is.read(readBuffer); readSize > 0; readSize = is.read(readBuffer))
                baos.write(readBuffer, 0, readSize);
            baos.flush();
            is.close();
            is = null;
            byte[] dataReceived = baos.toByteArray();
            baos.close();
            baos = null;
            uctenka.datumCasPrijetiPotvrzeni.setTimeInMillis(System.currentTimeMillis());

            // Parse data
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            parser.setInput(new ByteArrayInputStream(dataReceived), "UTF-8");

            StringBuilder strErrors = new StringBuilder();
            for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if(eventType != XmlPullParser.START_TAG)
                    continue;
                String xmlTag = parser.getName();

                if(xmlTag.equalsIgnoreCase("Potvrzeni")) {
                    // Je to potvrzení o odeslání - máme FIK
                    for(int i = 0; i < parser.getAttributeCount(); i++) {
                        if(parser.getAttributeName(i).equalsIgnoreCase("FIK")) {
                            uctenka.FIK = parser.getAttributeValue(i);
                            uctenka.stavEvidence = 2; // potvrzena
                            break;
                        }
                    }
                    continue;
                }

                if(xmlTag.equalsIgnoreCase("Chyba")) {
                    // Na serveru došlo k chybě - získat kód chyby
                    uctenka.stavEvidence = 1; // chyba
                    for(int i = 0; i < parser.getAttributeCount(); i++) {
                        if(parser.getAttributeName(i).equalsIgnoreCase("Kod")) {
                            if(strErrors.length() > 0)
                                strErrors.append("\n");
                            strErrors.append(String.format("Chyba, kód: %s", parser.getAttributeValue(i)));
                            // Chyba může obsahovat i textový kód chyby - načti text v uzlu
                            if(parser.next() == XmlPullParser.TEXT)
                                strErrors.append(String.format("\n%s", parser.getText()));
                            break;
                        }
                    }
                    continue;
                }

                if(xmlTag.equalsIgnoreCase("Varovani")) {
                    // Varování - získat kód varování
                    for(int i = 0; i < parser.getAttributeCount(); i++) {
                        if(parser.getAttributeName(i).equalsIgnoreCase("Kod")) {
                            if(strErrors.length() > 0)
                                strErrors.append("\n");
                            strErrors.append(String.format("Varování, kód: %s", parser.getAttributeValue(i)));
                            // Varování může obsahovat i text - načti text v uzlu
                            if(parser.next() == XmlPullParser.TEXT)
                                strErrors.append(String.format("\n%s", parser.getText()));
                            break;
                        }
                    }
                }
            }

            // Načteno OK, nebo chyba ?
            if(strErrors.length() == 0) {
                resultOK = true;
                return;
            }

            // Hlášení chyb
            synchronized (strLastErr) {strLastErr = strErrors.toString();}
            publishProgress(-3);
        }
        catch (Exception e) {
            try {
                // Finish with error
                synchronized (strLastErr) {strLastErr = "" + e.getMessage();}
                publishProgress(-3);
            }
            finally {
                try {
                    if(is != null)
                        is.close();
                } catch (Exception ee) {}
                try {
                    if(baos != null)
                        baos.close();
                } catch (Exception ee) {}
            }
        }
        finally {
            try {
                if(is != null)
                    is.close();
            } catch (Exception e) {}
            try {
                if(baos != null)
                    baos.close();
            } catch (Exception e) {}
        }
    }

    //----- LockOrder    ------//
    //----- IN : 0=vzorID, 1=typvzor, 8=Bool lockOrder     ------//
    void lockOrder() {
        String vzorID = (String)extraData.get(0);
        int typVzor = (Integer)extraData.get(1);
        boolean lockOrder = (Boolean)extraData.get(8);
        String order_section = "Objednavky_%s";

        try {
            // Connect
            if(!connect()) return;

            // Zamčení / odemčení objednávek
            publishProgress(8);
            String sql;
            CommCommand comm = new CommCommand();
            if(lockOrder) {
                int i = 0;
                for(List<String> vzorIDs = OVzor.getArrVzorID(vzorID); i < vzorIDs.size(); i++) {
                    String orderID = vzorIDs.get(i);

                    comm.set(33, "SqlTable|" + String.format("SELECT Deleted, PriznakVyrizeno FROM "+order_section+" WHERE ID = '%s'",
                            typVzor == 1 ? "ObjednavkaPrijata" : "ObjednavkaVydana", orderID));
                    if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
                        synchronized (strLastErr) {strLastErr = String.format("%s - %s", new OVzor(orderID).cisloDokladu, context.getString(R.string.errComm) + comm.getErrorMessage());}
                        if(i > 0) unlockOrders(vzorIDs.subList(0, i)); // Odemkni předešlé...
                        publishProgress(-2);
                        return;
                    }
                    // Load from CMD
                    HashMap<String, String> hrOrder = new HashMap<>();
                    comm.getTableRow(hrOrder);
                    // Pokud Deleted či PriznakVyrizeno, nedokončuj zámek...
                    if(hrOrder.size() == 0 || hrOrder.get("deleted").equalsIgnoreCase("true") || hrOrder.get("priznakvyrizeno").equalsIgnoreCase("true")) {
                        synchronized (strLastErr) {strLastErr = String.format("%s - %s", new OVzor(orderID).cisloDokladu, context.getString(R.string.errOrderDone));}
                        if(i > 0) unlockOrders(vzorIDs.subList(0, i)); // Odemkni předešlé...
                        publishProgress(-2);
                        return;
                    }

                    // Zámek založit, pokud ještě neexistuje
                    sql = "IF NOT EXISTS(SELECT ID FROM S5JET_Mobile_ZamekVykryvani WHERE Objednavka_ID = '%s')" +
                        " INSERT INTO S5JET_Mobile_ZamekVykryvani (Objednavka_ID, KodPda, Create_ID) VALUES ('%s', '%s', '%s')";
                    comm.set(33, "SqlExecute|" + String.format(sql, orderID, orderID, setup.hhcCode, CoApp.user.id));
                    if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
                        synchronized (strLastErr) {strLastErr = String.format("%s - %s", new OVzor(orderID).cisloDokladu, context.getString(R.string.errComm) + comm.getErrorMessage());}
                        if(i > 0) unlockOrders(vzorIDs.subList(0, i)); // Odemkni předešlé...
                        publishProgress(-2);
                        return;
                    }
                    // Kontroluj aktuální stav v DB
                    comm.set(33, "SqlTable|" + String.format("SELECT KodPda FROM S5JET_Mobile_ZamekVykryvani WHERE Objednavka_ID = '%s'", orderID));
                    if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
                        synchronized (strLastErr) {strLastErr = String.format("%s - %s", new OVzor(orderID).cisloDokladu, context.getString(R.string.errComm) + comm.getErrorMessage());}
                        if(i > 0) unlockOrders(vzorIDs.subList(0, i + 1)); // Odemkni předešlé...
                        publishProgress(-2);
                        return;
                    }
                    comm.getTableRow(hrOrder);
                    // Zámek drží jiné zařízení => zámek objednávky neprovedu (někdo jiný vykrývá...)
                    if(hrOrder.size() == 0 || !setup.hhcCode.equalsIgnoreCase(hrOrder.get("kodpda"))) {
                        synchronized (strLastErr) {
                            if(hrOrder.size() == 0)
                                strLastErr = String.format("%s - Nepodařilo se nastavit zámek objednávky", new OVzor(orderID).cisloDokladu);
                            else
                                strLastErr = String.format("%s - %s\n(%s)", new OVzor(orderID).cisloDokladu, context.getString(R.string.errOrderLocked), hrOrder.get("kodpda"));
                        }
                        if(i > 0) unlockOrders(vzorIDs.subList(0, i)); // Odemkni předešlé...
                        publishProgress(-2);
                        return;
                    }
                }
            }
            else {
                // Odemkni
                vzorID = vzorID.replace("|", "','");
                sql = "DELETE FROM S5JET_Mobile_ZamekVykryvani WHERE Objednavka_ID IN ('%s') AND KodPda = '%s'";
                comm.set(33, "SqlExecute|" + String.format(sql, vzorID, setup.hhcCode));
                if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
                    synchronized (strLastErr) {strLastErr = context.getString(R.string.errComm) + comm.getErrorMessage();}
                    publishProgress(-2);
                    return;
                }
            }

            // Done
            resultOK = true;
        }
        catch (Exception e) {
            if(cliSocket == null || cliSocket.isClosed() || !cliSocket.isConnected())
                publishProgress(4);
            else {
                synchronized (strLastErr) {strLastErr = String.format("Order %s failed.\n%s", lockOrder ? "lock" : "unlock", e.getMessage());}
                publishProgress(-2);
            }
        }
        finally {
            try {disconnect();} catch (Exception e) {}
        }
    }

    void unlockOrders(List<String> orders) throws Exception {
        StringBuilder strOrdList = new StringBuilder();
        for(String ordID : orders) {
            if(strOrdList.length() > 0)
                strOrdList.append(',');
            strOrdList.append(String.format("'%s'", ordID));
        }
        String sql = "DELETE FROM S5JET_Mobile_ZamekVykryvani WHERE Objednavka_ID IN (%s) AND KodPda = '%s'";
        CommCommand comm = new CommCommand();
        comm.set(33, "SqlExecute|" + String.format(sql, strOrdList.toString(), setup.hhcCode));
        // Výsledek odemčení se nekontroluje
        if(sendCommand(comm))
            receiveCommand(comm);
    }

    //----- printMoneyForm ------//
    //----- IN : 1=formTempl, 2=repCount, 3=container\printer            ------//
    void printMoneyForm() throws Exception {
        String frmTmp = (String)extraData.get(1);
        int repCount = (Integer)extraData.get(2);
        int container = (Integer)extraData.get(3);

        if(!connect()) return;

        // Send data
        synchronized (strLastErr) {strLastErr = context.getString(R.string.labelPrinting);}
        publishProgress(7);
        CommCommand comm = new CommCommand(33, String.format("PrnForm|%s|%d|%d", frmTmp, repCount, container));
        if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
            synchronized (strLastErr) {strLastErr = String.format("%s\n%s", context.getString(R.string.errPrint), comm.getErrorMessage());}
            publishProgress(-2);
        }
        else
            resultOK = true;
    }

}
