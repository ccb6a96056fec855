-- Stand-in for the ERP side of the sync server: the tables the app reaches through SqlTable and
-- SqlExecute, and the server's own bookkeeping (handhelds, number series, pick jobs, routes).
CREATE TABLE S5JET_Mobile_CiselnaRadaSSCC (ID text, Cislo int, CisloOd int, CisloDo int, Prefix text, LockBy text);
CREATE TABLE S5JET_Mobile_CiselnaRadaBaliku (ID text, Cislo int, CisloOd int, CisloDo int, PocetMist int, Prefix text, Dobirka bit, LockBy text, Cislo2 int, CisloOd2 int, CisloDo2 int, PocetMist2 int, Prefix2 text);
CREATE TABLE S5JET_Mobile_ZamekVykryvani (ID text DEFAULT (upper(hex(randomblob(16)))), Objednavka_ID text, KodPda text, Create_ID text);
CREATE TABLE Objednavky_ObjednavkaPrijata (ID text, Deleted bit, PriznakVyrizeno bit);
CREATE TABLE Objednavky_ObjednavkaVydana (ID text, Deleted bit, PriznakVyrizeno bit);
CREATE TABLE Adresar_Aktivita (ID text, Firma_ID text, Typ_ID text, Stredisko_ID text, Zakazka_ID text, Cinnost_ID text, Uzivatel_ID text, Prideleno_ID text, Popis text, Poznamka text, DatumACasZahajeni datetime, DatumACasUkonceni datetime, PlanovaneZahajeni datetime, PlanovaneUkonceni datetime, Termin datetime, Splneno bit, Deleted bit, Create_date datetime DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE S5JET_Mobile_DHLFREIGHTCZ_Route (depo text, region text, sortcode text, ZipFrom text, ZipTo text);
CREATE TABLE S5JET_Mobile_PPLS_Route (depo text, region text, sortcode text, ZipFrom text, ZipTo text);
CREATE TABLE S5JET_Mobile_SKPOST_Routes (name text, hss text, oss text, ou text, PostZip text, MergedZip text, AssignedZip text);
CREATE TABLE S5JET_UPS_URC (routecode text, CountryCode text, PostalFrom text, PostalTo text);
CREATE TABLE S5JET_UPS_URCVER (fileversion text, filecreated text);
CREATE TABLE S5JET_Mobile_GP_Route (depocode text, routecode text, CountryCode text, PostalFrom text, PostalTo text);
CREATE TABLE S5JET_Mobile_GeisCargo_Route (depocode text, routecode text, CountryCode text, PostalFrom text, PostalTo text);
CREATE TABLE S5JET_Mobile_DPD_Routes (ddepot text, dsort text, osort text, fileversion text, servicecodes text, groupingpriority text, routingplaces text, DestinationCountry text, BeginPostCode text, EndPostCode text);
-- routes of the carriers whose shipments the server registers itself (GLS, Raben)
CREATE TABLE Srv_Route (Dopravce text, CountryCode text, PostalFrom text, PostalTo text, Depo text, Trasa text);
-- handhelds allowed to log in; Serial is bound at the first login
CREATE TABLE Srv_Hhc (Kod text PRIMARY KEY, Serial text, Nazev text);
-- the ERP's own document number series (CiselnaRada.CiselnaRadaS5_ID), answered by S5CisRada
CREATE TABLE Srv_Rada (ID text, Nazev text, Prefix text, Cislo int, PocetMist int);
-- pick jobs: an order (Vzor) to be picked into a target document, reserved by a handheld (KodPda);
-- Stav 0 waiting, 1 picking, 2 picked (target document Doklad), 3 packing, 4 packed
CREATE TABLE Srv_Pickovani (Vzor text, TypDokladu int, TypCilovehoDokladu int, Poradi int, Uzivatel text, KodPda text, Pickup text, Stav int, Doklad text, CisloBoxu text, DatumPrirazeniBoxu datetime);
-- stock-takes are sent to the handheld they are assigned to
ALTER TABLE Inventura ADD COLUMN KodPda text;
-- a menu item with a handheld (KodPda) goes to that handheld only
ALTER TABLE Menu ADD COLUMN KodPda text;
-- print jobs received through PrnForm and printPDF
CREATE TABLE Srv_Tisk (Datum datetime DEFAULT CURRENT_TIMESTAMP, KodPda text, Tiskarna text, Text text);
-- imported files: handheld and the user logged in on it (LoginUserID)
CREATE TABLE Srv_Import (Datum datetime DEFAULT CURRENT_TIMESTAMP, KodPda text, Uzivatel text, Soubor text);
