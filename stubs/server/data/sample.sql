-- Stand-in for the ERP's company data: a small sample company the sync server starts with.
-- enc3des(text) stores a value as GM.decrypt3DES reads it, pwdhash(text) a user password,
-- eetcert() gives the EET sale point's PKCS#12 certificate (target/web/eet.p12 of stubs/web/keys.sh).
-- {web} in an address stands for the web stand-in's base address (SyncServer.setWeb), put in when
-- the server builds a handheld's database.
-- IDs: <kind>000000-0000-0000-0000-0000000000<nn>.

-- handhelds
INSERT INTO Srv_Hhc (Kod, Nazev) VALUES ('1', 'Handheld 1'), ('2', 'Handheld 2 (stock-take)'), ('3', 'Handheld 3');

-- settings
INSERT INTO ServerConfig (ID, Version, Vendor, VychoziCenik, CenikFirmyOmezujeArtikly, ZobrazovatCeny, ZobrazovatNakupniCeny, KontrolovatNakladku,
  NastavovatNaPolozkyNaDokladu, Stredisko, Cinnost, Zakazka, LogLevel, VyzadovatHeslo, MoznostMenitDatumy, Zavoz_Sklad, Zavoz_DrzetCenyObj,
  Zavoz_PotvrzeniMnozstvi, Zavoz_UpozornitMnozstviNad, Zavoz_VykrytJenDoVyseObj, Zavoz_VykryvatSluzby, Zavoz_VykrytPresne, Zavoz_ZavritPoVykryti,
  Expedice_VykrytPresne, Expedice_ZavritPoVykryti, ExpBalTisknoutBaliky, ExpBalTisknoutObsah, KontrolaDokladuDetaily, Kontrola_VykrytPresne,
  NabizetTiskEtiketProduktu, EtiketyVSzObj, PrenasetVzdyCelouDB, PouzivatKompresiDat, PovolenaHistorie, KontrolovatZamekVykryvani, ZakazatZmenuAdresy,
  ZakazatZmenuCen, VychoziStavPokladny, VychoziKodMeny, Banka_Ucet, Banka_Nazev, Banka_IBAN, Banka_SWIFT, VahoveKody, VahoveKody_KodOd, VahoveKody_KodDo,
  VahoveKody_HmotnostOd, VahoveKody_HmotnostDo, VahoveKody_PocetDesMist, VahoveKody_Prefix, ZadavatProduktyPouzeScannerem, ZadavatMnozstviPouzeScannerem,
  ScanovatBezPotvrzovani, ScanovatSerie, ScanovatExspirace, EvidovatSkladPozice, EvidovatVyrobniCisla, PovolitAltMJ, PovolitAltKody, PrnForm, PrnJazyk,
  PrnProhlaseniNaDokladech, PrnPopisCanGrow, SSCCradaID, PovolitInvSkladem, ProZahraniciTypCenyPouzeZaklad, PovolitVratky, AutoUpload, SystemoveHeslo,
  AutoZobrazovatObrazky, EETUrl, KontrolovatSadyKomplety, TypAktivityNavstevID, ObchodniZastupceID, XmlExData)
VALUES ('A0000000-0000-0000-0000-000000000001', 'sync stand-in 1.0', 'D1000000-0000-0000-0000-000000000001', 'C6000000-0000-0000-0000-000000000001', 0, 1, 0, 0,
  1, 'F4000000-0000-0000-0000-000000000001', 'F6000000-0000-0000-0000-000000000001', NULL, 0, 1, 1, 'B1000000-0000-0000-0000-000000000001', 1,
  0, 1, 1, 0, 0, 0,
  1, 1, 1, 1, 1, 0,
  1, 0, 1, 1, 1, 1, 0,
  0, 1000, 'CZK', '123456789/0100', 'Vzorová banka', 'CZ6501000000000123456789', 'VZBKCZPP', 1, 3, 7,
  8, 12, 3, '28;29', 0, 0,
  0, 1, 1, 1, 1, 1, 1, 0, 0,
  'Zboží zůstává do úplného zaplacení majetkem prodávajícího.', 0, 'A7000000-0000-0000-0000-000000000001', 1, 0, 1, 0, enc3des('9999'),
  0, '{web}/eet', 1, 'F8000000-0000-0000-0000-000000000001', 'A1000000-0000-0000-0000-000000000001', '<MaxPocetZobrazenychAktivit>20</MaxPocetZobrazenychAktivit>');

-- the components of a set or product follow its quantity, and components may be added to a line
UPDATE ServerConfig SET KontrolovatSadyKomplety = 0, XmlExData = XmlExData || '<PodpolozkyMenitMnozstvi>1</PodpolozkyMenitMnozstvi>';

-- users: Jan Novák has the password 1234
INSERT INTO Uzivatel (ID, Jmeno, Prijmeni, Nazev, Heslo, PovolitProdejPodMinCenu) VALUES
  ('A1000000-0000-0000-0000-000000000001', 'Jan', 'Novák', 'Jan Novák', pwdhash('1234'), 1),
  ('A1000000-0000-0000-0000-000000000002', 'Petra', 'Svobodová', 'Petra Svobodová', NULL, 0),
  ('A1000000-0000-0000-0000-000000000003', 'Karel', 'Dvořák', 'Karel Dvořák (sklad)', NULL, 0);

-- dimensions, VAT, payment and delivery
INSERT INTO Stredisko (ID, Kod, Nazev) VALUES ('F4000000-0000-0000-0000-000000000001', 'PRAHA', 'Pobočka Praha'), ('F4000000-0000-0000-0000-000000000002', 'BRNO', 'Pobočka Brno');
INSERT INTO Zakazka (ID, Kod, Nazev) VALUES ('F5000000-0000-0000-0000-000000000001', 'Z001', 'Zásobování kaváren');
INSERT INTO Cinnost (ID, Kod, Nazev) VALUES ('F6000000-0000-0000-0000-000000000001', 'OBCHOD', 'Obchod'), ('F6000000-0000-0000-0000-000000000002', 'SERVIS', 'Servis');
INSERT INTO SazbaDPH (ID, Sazba, DruhSazby, Povaha_ID, Poradi, Od, Do, Stat_ID) VALUES
  ('F1000000-0000-0000-0000-000000000001', 21, 1, NULL, 1, '2024-01-01 00:00:00', NULL, '00000000-0000-0000-0000-000000000000'),
  ('F1000000-0000-0000-0000-000000000002', 12, 0, NULL, 2, '2024-01-01 00:00:00', NULL, '00000000-0000-0000-0000-000000000000'),
  ('F1000000-0000-0000-0000-000000000003', 0, 2, NULL, 3, '2024-01-01 00:00:00', NULL, '00000000-0000-0000-0000-000000000000');
INSERT INTO ZpusobPlatby (ID, Kod, Nazev, Sleva, HotovostniPlatba, DatumPoklDoklZeSplatnosti, Splatnost, EETEvidovatTrzbu) VALUES
  ('F2000000-0000-0000-0000-000000000001', 'HOT', 'Hotově', 0, 1, 0, 0, 1),
  ('F2000000-0000-0000-0000-000000000002', 'PREV', 'Převodem', 0, 0, 0, 14, 0),
  ('F2000000-0000-0000-0000-000000000003', 'DOB', 'Dobírka', 0, 0, 0, 0, 0);
INSERT INTO ZpusobDopravy (ID, Kod, Nazev) VALUES ('F3000000-0000-0000-0000-000000000001', 'OSOBNE', 'Osobní odběr'),
  ('F3000000-0000-0000-0000-000000000002', 'PPL', 'PPL'), ('F3000000-0000-0000-0000-000000000003', 'VLASTNI', 'Vlastní doprava');
INSERT INTO Predkontace (ID, Kod, Nazev, Typ, Vychozi) VALUES ('F7000000-0000-0000-0000-000000000001', 'PRIJEM', 'Příjem hotovosti', 0, 1),
  ('F7000000-0000-0000-0000-000000000002', 'VYDEJ', 'Výdej hotovosti', 1, 1);
INSERT INTO TypAktivity (ID, Kod, Nazev, Stredisko, Zakazka, Cinnost) VALUES
  ('F8000000-0000-0000-0000-000000000001', 'SCHUZKA', 'Schůzka', 'F4000000-0000-0000-0000-000000000001', NULL, 'F6000000-0000-0000-0000-000000000001'),
  ('F8000000-0000-0000-0000-000000000002', 'TELEFON', 'Telefonát', NULL, NULL, NULL);

-- warehouses and positions
INSERT INTO Sklad (ID, Kod, Nazev) VALUES ('B1000000-0000-0000-0000-000000000001', 'HL', 'Hlavní sklad'), ('B1000000-0000-0000-0000-000000000002', 'PR', 'Prodejna');
INSERT INTO SkladPozice (ID, Kod, Sklad) VALUES ('B2000000-0000-0000-0000-000000000001', 'A-01-01', 'B1000000-0000-0000-0000-000000000001'),
  ('B2000000-0000-0000-0000-000000000002', 'A-01-02', 'B1000000-0000-0000-0000-000000000001'),
  ('B2000000-0000-0000-0000-000000000003', 'B-01-01', 'B1000000-0000-0000-0000-000000000001'),
  ('B2000000-0000-0000-0000-000000000004', 'REGAL-1', 'B1000000-0000-0000-0000-000000000002');
INSERT INTO SkupinaZasob (ID, Kod, Nazev, Sklad, NadrazenaSkupina) VALUES ('98000000-0000-0000-0000-000000000001', 'NAPOJE', 'Nápoje', 'B1000000-0000-0000-0000-000000000001', NULL),
  ('98000000-0000-0000-0000-000000000002', 'ZBOZI', 'Ostatní zboží', 'B1000000-0000-0000-0000-000000000001', NULL);

-- articles: 1 coffee, 2 tea (carton of 20), 3 mug, 4 milk (batches, expiry), 5 coffee machine (serial numbers),
-- 6 cheese (sold by weight), 7 delivery (service), 8 gift set (coffee + 2 mugs)
INSERT INTO Artikl (ID, Nazev, NazevDiacr, Zkratka20, Zkratka12, Kod, PLU, Katalog, CarovyKod, Jednotka, Hmotnost, TypArtiklu, TypEvidence, VychoziCena,
  VychoziTypCeny, DruhSazbyDPH, PovahaDPH_ID, ExspiraceToleranceDny, NewOrEdited) VALUES
  ('C1000000-0000-0000-0000-000000000001', 'Káva zrnková 1 kg', 'Kava zrnkova 1 kg', 'Káva zrnková 1kg', 'Káva 1kg', 'KAVA1', NULL, 'K-100', '8594000000011', 'ks', 1, 0, 0, 389, 0, 1, '00000000-0000-0000-0000-000000000000', -1, 0),
  ('C1000000-0000-0000-0000-000000000002', 'Čaj zelený 100 g', 'Caj zeleny 100 g', 'Čaj zelený 100g', 'Čaj 100g', 'CAJ100', NULL, 'C-200', '8594000000028', 'ks', 0.1, 0, 0, 89, 0, 0, '00000000-0000-0000-0000-000000000000', -1, 0),
  ('C1000000-0000-0000-0000-000000000003', 'Hrnek keramický', 'Hrnek keramicky', 'Hrnek keramický', 'Hrnek', 'HRNEK', NULL, 'H-300', '8594000000035', 'ks', 0.35, 0, 0, 149, 0, 1, '00000000-0000-0000-0000-000000000000', -1, 0),
  ('C1000000-0000-0000-0000-000000000004', 'Mléko trvanlivé 1 l', 'Mleko trvanlive 1 l', 'Mléko trvanlivé 1l', 'Mléko 1l', 'MLEKO', NULL, 'M-400', '8594000000042', 'ks', 1.03, 0, 3, 24.9, 0, 0, '00000000-0000-0000-0000-000000000000', 30, 0),
  ('C1000000-0000-0000-0000-000000000005', 'Kávovar pákový', 'Kavovar pakovy', 'Kávovar pákový', 'Kávovar', 'KAVOVAR', NULL, 'KV-500', '8594000000059', 'ks', 6.5, 0, 1, 4990, 0, 1, '00000000-0000-0000-0000-000000000000', -1, 0),
  ('C1000000-0000-0000-0000-000000000006', 'Sýr eidam 30 %', 'Syr eidam 30 %', 'Sýr eidam 30%', 'Eidam', 'EIDAM', '01234', 'S-600', '2801234000000', 'kg', 1, 0, 0, 219, 0, 0, '00000000-0000-0000-0000-000000000000', -1, 0),
  ('C1000000-0000-0000-0000-000000000007', 'Doprava', 'Doprava', 'Doprava', 'Doprava', 'DOPRAVA', NULL, NULL, NULL, 'ks', 0, 1, 0, 99, 0, 1, '00000000-0000-0000-0000-000000000000', -1, 0),
  ('C1000000-0000-0000-0000-000000000008', 'Dárková sada káva + 2 hrnky', 'Darkova sada kava + 2 hrnky', 'Dárková sada', 'Sada', 'SADA', NULL, 'D-800', '8594000000080', 'ks', 1.7, 2, 0, 649, 0, 1, '00000000-0000-0000-0000-000000000000', -1, 0);
-- pictures on the web stand-in's image host
-- packaging: a carton box (TypArtiklu 6), recorded per picked document
INSERT INTO Artikl (ID, Nazev, NazevDiacr, Zkratka20, Zkratka12, Kod, PLU, Katalog, CarovyKod, Jednotka, Hmotnost, TypArtiklu, TypEvidence, VychoziCena,
  VychoziTypCeny, DruhSazbyDPH, PovahaDPH_ID, ExspiraceToleranceDny, NewOrEdited) VALUES
  ('C1000000-0000-0000-0000-000000000060', 'Krabice kartonová', 'Krabice kartonova', 'Krabice kartonová', 'Krabice', 'KRABICE', NULL, 'O-060', '8594000000608', 'ks', 0.2, 6, 0, 15, 0, 1, '00000000-0000-0000-0000-000000000000', -1, 0);
-- own product: ground coffee, 4 packs made from 1 kg of coffee beans (TypArtiklu 4)
INSERT INTO Artikl (ID, Nazev, NazevDiacr, Zkratka20, Zkratka12, Kod, PLU, Katalog, CarovyKod, Jednotka, Hmotnost, TypArtiklu, TypEvidence, VychoziCena,
  VychoziTypCeny, DruhSazbyDPH, PovahaDPH_ID, ExspiraceToleranceDny, NewOrEdited) VALUES
  ('C1000000-0000-0000-0000-000000000009', 'Káva mletá 250 g', 'Kava mleta 250 g', 'Káva mletá 250g', 'Káva 250g', 'KAVA250', NULL, 'K-250', '8594000000097', 'ks', 0.25, 4, 0, 119, 0, 1, '00000000-0000-0000-0000-000000000000', -1, 0);
UPDATE Artikl SET ObrazekUrl = '{web}/img/paleta.png' WHERE ID = 'C1000000-0000-0000-0000-000000000001';
UPDATE Artikl SET ObrazekUrl = '{web}/img/krabice.png' WHERE ID = 'C1000000-0000-0000-0000-000000000005';
INSERT INTO ArtiklIdentifikace (ID, Artikl, Kod, MJ, NewOrEdited) VALUES
  ('C2000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000002', '8594000000929', 'kar', 0),
  ('C2000000-0000-0000-0000-000000000002', 'C1000000-0000-0000-0000-000000000001', '4006381333931', 'ks', 0);
-- units of tea, the main one too: a carton (1 kar) holds 20 ks
INSERT INTO ArtiklJednotka (ID, Artikl, Kod, Mnozstvi, MnozstviVychozi) VALUES ('C3000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000002', 'kar', 1, 20),
  ('C3000000-0000-0000-0000-000000000002', 'C1000000-0000-0000-0000-000000000002', 'ks', 1, 1);
INSERT INTO ArtiklSlozeni (ID, Artikl, ArtiklPrvek, Cenik, Sklad, PocetCelek, PocetPrvek, IgnorovatPomer, ZobrazovatNaVystupu, Vratka, Poradi) VALUES
  ('C5900000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000008', 'C1000000-0000-0000-0000-000000000001', NULL, NULL, 1, 1, 0, 1, 0, 1),
  ('C5900000-0000-0000-0000-000000000002', 'C1000000-0000-0000-0000-000000000008', 'C1000000-0000-0000-0000-000000000003', NULL, NULL, 1, 2, 0, 1, 0, 2);
-- the product's component is consumed (Vratka: it goes the other way than the product)
INSERT INTO ArtiklSlozeni (ID, Artikl, ArtiklPrvek, Cenik, Sklad, PocetCelek, PocetPrvek, IgnorovatPomer, ZobrazovatNaVystupu, Vratka, Poradi) VALUES
  ('C5900000-0000-0000-0000-000000000003', 'C1000000-0000-0000-0000-000000000009', 'C1000000-0000-0000-0000-000000000001', NULL, NULL, 4, 1, 0, 1, 1, 1);

-- stock
INSERT INTO Zasoba (ID, Sklad, Artikl, VychoziSkPozice, Skupina, NakupniCena, Mnozstvi, Objednano, Rezervovano, VydejDoMinusu, NewOrEdited) VALUES
  ('C4000000-0000-0000-0000-000000000001', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000001', 'B2000000-0000-0000-0000-000000000001', '98000000-0000-0000-0000-000000000001', 250, 120, 100, 0, 0, 0),
  ('C4000000-0000-0000-0000-000000000002', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000002', 'B2000000-0000-0000-0000-000000000002', '98000000-0000-0000-0000-000000000001', 55, 300, 0, 0, 0, 0),
  ('C4000000-0000-0000-0000-000000000003', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000003', 'B2000000-0000-0000-0000-000000000003', '98000000-0000-0000-0000-000000000002', 80, 48, 0, 0, 0, 0),
  ('C4000000-0000-0000-0000-000000000004', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000004', 'B2000000-0000-0000-0000-000000000002', '98000000-0000-0000-0000-000000000001', 16, 60, 0, 0, 0, 0),
  ('C4000000-0000-0000-0000-000000000005', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000005', 'B2000000-0000-0000-0000-000000000003', '98000000-0000-0000-0000-000000000002', 3500, 2, 0, 0, 0, 0),
  ('C4000000-0000-0000-0000-000000000006', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000006', NULL, '98000000-0000-0000-0000-000000000002', 150, 8.5, 0, 0, 1, 0),
  ('C4000000-0000-0000-0000-000000000007', 'B1000000-0000-0000-0000-000000000002', 'C1000000-0000-0000-0000-000000000001', 'B2000000-0000-0000-0000-000000000004', '98000000-0000-0000-0000-000000000001', 250, 15, 0, 0, 0, 0),
  ('C4000000-0000-0000-0000-000000000008', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000008', NULL, '98000000-0000-0000-0000-000000000002', 400, 5, 0, 0, 0, 0);
INSERT INTO Zasoba (ID, Sklad, Artikl, VychoziSkPozice, Skupina, NakupniCena, Mnozstvi, Objednano, Rezervovano, VydejDoMinusu, NewOrEdited) VALUES
  ('C4000000-0000-0000-0000-000000000060', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000060', NULL, '98000000-0000-0000-0000-000000000002', 8, 500, 0, 0, 0, 0);
INSERT INTO Zasoba (ID, Sklad, Artikl, VychoziSkPozice, Skupina, NakupniCena, Mnozstvi, Objednano, Rezervovano, VydejDoMinusu, NewOrEdited) VALUES
  ('C4000000-0000-0000-0000-000000000009', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000009', 'B2000000-0000-0000-0000-000000000001', '98000000-0000-0000-0000-000000000001', 70, 0, 0, 0, 0, 0);
INSERT INTO ZasobaDetail (ID, Zasoba, SkPozice, Serie, Exspirace, DatumPrijmu, Mnozstvi, Poznamka) VALUES
  ('C5000000-0000-0000-0000-000000000001', 'C4000000-0000-0000-0000-000000000001', 'B2000000-0000-0000-0000-000000000001', '', NULL, '2025-01-06 08:00:00', 80, NULL),
  ('C5000000-0000-0000-0000-000000000002', 'C4000000-0000-0000-0000-000000000001', 'B2000000-0000-0000-0000-000000000002', '', NULL, '2025-01-06 08:00:00', 40, NULL),
  ('C5000000-0000-0000-0000-000000000003', 'C4000000-0000-0000-0000-000000000002', 'B2000000-0000-0000-0000-000000000002', '', NULL, '2025-01-06 08:00:00', 300, NULL),
  ('C5000000-0000-0000-0000-000000000004', 'C4000000-0000-0000-0000-000000000003', 'B2000000-0000-0000-0000-000000000003', '', NULL, '2025-01-06 08:00:00', 48, NULL),
  ('C5000000-0000-0000-0000-000000000005', 'C4000000-0000-0000-0000-000000000004', 'B2000000-0000-0000-0000-000000000002', 'S2501', '2026-06-30 00:00:00', '2025-01-06 08:00:00', 36, NULL),
  ('C5000000-0000-0000-0000-000000000006', 'C4000000-0000-0000-0000-000000000004', 'B2000000-0000-0000-0000-000000000002', 'S2502', '2026-09-30 00:00:00', '2025-02-03 08:00:00', 24, NULL),
  ('C5000000-0000-0000-0000-000000000007', 'C4000000-0000-0000-0000-000000000005', 'B2000000-0000-0000-0000-000000000003', 'KV-0001', NULL, '2025-01-06 08:00:00', 1, NULL),
  ('C5000000-0000-0000-0000-000000000008', 'C4000000-0000-0000-0000-000000000005', 'B2000000-0000-0000-0000-000000000003', 'KV-0002', NULL, '2025-01-06 08:00:00', 1, NULL),
  ('C5000000-0000-0000-0000-000000000009', 'C4000000-0000-0000-0000-000000000007', 'B2000000-0000-0000-0000-000000000004', '', NULL, '2025-01-06 08:00:00', 15, NULL);

-- price lists and price levels
INSERT INTO Cenik (ID, Kod, Nazev, KodMeny) VALUES ('C6000000-0000-0000-0000-000000000001', 'ZAKL', 'Základní ceník', 'CZK'), ('C6000000-0000-0000-0000-000000000002', 'VO', 'Velkoobchod', 'CZK');
INSERT INTO PolozkaCeniku (ID, Cenik, Artikl, Cena, TypCeny, NepodlehatSleveDokladu, VlastniSazbaDPH, DruhSazby, PovahaSazby_ID)
  SELECT 'C7000000-0000-0000-0000-0000000000' || substr(ID, 35, 2), 'C6000000-0000-0000-0000-000000000001', ID, VychoziCena, 0, 0, 0, DruhSazbyDPH, NULL FROM Artikl;
INSERT INTO PolozkaCeniku (ID, Cenik, Artikl, Cena, TypCeny, NepodlehatSleveDokladu, VlastniSazbaDPH, DruhSazby, PovahaSazby_ID) VALUES
  ('C7000000-0000-0000-0000-000000000101', 'C6000000-0000-0000-0000-000000000002', 'C1000000-0000-0000-0000-000000000001', 329, 0, 0, 0, 1, NULL),
  ('C7000000-0000-0000-0000-000000000102', 'C6000000-0000-0000-0000-000000000002', 'C1000000-0000-0000-0000-000000000002', 72, 0, 0, 0, 0, NULL);
INSERT INTO CenovaHladina (ID, Kod, Nazev, ZpusobVypoctu, VyseZmeny) VALUES ('C8000000-0000-0000-0000-000000000001', 'SL10', 'Věrnostní sleva 10 %', 1, 10);
INSERT INTO PolozkaCenikuHladina (ID, PolozkaCeniku, CenovaHladina, Cena, TypCeny) VALUES
  ('C9000000-0000-0000-0000-000000000001', 'C7000000-0000-0000-0000-000000000001', 'C8000000-0000-0000-0000-000000000001', 350, 0);

-- companies: 1 own company, 2 café (customer, wholesale prices), 3 grocery (customer, price level),
-- 4 coffee supplier, 5 carrier
INSERT INTO Firma (ID, Kod, ICO, DIC, Nazev, ObchNazev, ObchNazevDiacr, ObchUlice, ObchMisto, ObchPsc, ObchStat, ObchStatKod, FaktNazev, FaktUlice, FaktMisto,
  FaktPsc, FaktStat, FaktStatKod, ProvNazev, ProvNazevDiacr, ProvUlice, ProvMisto, ProvPsc, ProvStat, ProvStatKod, Tel1Cislo, Email, HlavniOsobaNazev,
  HlavniOsobaFunkce, ZpusobPlatby, ZpusobDopravy, SplatnostPohledavek, SplatnostZavazku, VlastniSleva, HodnotaSlevy, ZpusobVyberuCeny, Poznamka, NewOrEdited) VALUES
  ('D1000000-0000-0000-0000-000000000001', 'VLASTNI', '12345678', 'CZ12345678', 'Vzorová obchodní s.r.o.', 'Vzorová obchodní s.r.o.', 'Vzorova obchodni s.r.o.', 'Skladová 1', 'Praha', '19000', 'Česká republika', 'CZ',
   'Vzorová obchodní s.r.o.', 'Skladová 1', 'Praha', '19000', 'Česká republika', 'CZ', 'Sklad Praha', 'Sklad Praha', 'Skladová 1', 'Praha', '19000', 'Česká republika', 'CZ',
   '+420 222 000 111', 'info@example.com', NULL, NULL, NULL, NULL, 14, 30, 0, 0, 0, NULL, 0),
  ('D1000000-0000-0000-0000-000000000002', 'KAVARNA', '23456789', 'CZ23456789', 'Kavárna U Mostu s.r.o.', 'Kavárna U Mostu s.r.o.', 'Kavarna U Mostu s.r.o.', 'Mostecká 12', 'Praha', '11800', 'Česká republika', 'CZ',
   'Kavárna U Mostu s.r.o.', 'Mostecká 12', 'Praha', '11800', 'Česká republika', 'CZ', 'Kavárna U Mostu', 'Kavarna U Mostu', 'Mostecká 12', 'Praha', '11800', 'Česká republika', 'CZ',
   '+420 602 111 222', 'kavarna@example.com', 'Eva Malá', 'jednatelka', 'F2000000-0000-0000-0000-000000000002', 'F3000000-0000-0000-0000-000000000003', 14, 0, 0, 0, 0, 'Zavážet do 9:00', 0),
  ('D1000000-0000-0000-0000-000000000003', 'NOVAK', '34567890', NULL, 'Potraviny Novák', 'Potraviny Novák', 'Potraviny Novak', 'Hlavní 5', 'Brno', '60200', 'Česká republika', 'CZ',
   'Potraviny Novák', 'Hlavní 5', 'Brno', '60200', 'Česká republika', 'CZ', 'Potraviny Novák', 'Potraviny Novak', 'Hlavní 5', 'Brno', '60200', 'Česká republika', 'CZ',
   '+420 603 333 444', 'novak@example.com', 'Josef Novák', 'majitel', 'F2000000-0000-0000-0000-000000000001', 'F3000000-0000-0000-0000-000000000002', 7, 0, 1, 5, 0, NULL, 0),
  ('D1000000-0000-0000-0000-000000000004', 'COFFEE', '45678901', 'CZ45678901', 'Coffee Import a.s.', 'Coffee Import a.s.', 'Coffee Import a.s.', 'Přístavní 20', 'Praha', '17000', 'Česká republika', 'CZ',
   'Coffee Import a.s.', 'Přístavní 20', 'Praha', '17000', 'Česká republika', 'CZ', 'Coffee Import', 'Coffee Import', 'Přístavní 20', 'Praha', '17000', 'Česká republika', 'CZ',
   '+420 224 555 666', 'obchod@example.com', NULL, NULL, 'F2000000-0000-0000-0000-000000000002', NULL, 0, 30, 0, 0, 0, NULL, 0),
  ('D1000000-0000-0000-0000-000000000005', 'PREPRAVA', '56789012', 'CZ56789012', 'Přepravní služby a.s.', 'Přepravní služby a.s.', 'Prepravni sluzby a.s.', 'Logistická 3', 'Praha', '15000', 'Česká republika', 'CZ',
   NULL, NULL, NULL, NULL, NULL, NULL, 'Přepravní služby', 'Prepravni sluzby', 'Logistická 3', 'Praha', '15000', 'Česká republika', 'CZ',
   '+420 800 100 200', 'zasilky@example.com', NULL, NULL, NULL, NULL, 0, 0, 0, 0, 0, NULL, 0);
INSERT INTO FirmaOsobaFunkce (ID, Kod, Nazev) VALUES ('D3000000-0000-0000-0000-000000000001', 'JED', 'Jednatel'), ('D3000000-0000-0000-0000-000000000002', 'NAK', 'Nákupčí');
INSERT INTO FirmaOsoba (ID, Firma, NewOrEdited, Deleted, Jmeno, Prijmeni, Nazev, AdresaNazev, AdresaUlice, AdresaMisto, AdresaPsc, AdresaStatKod, Tel1Cislo, Email, Funkce, Poznamka) VALUES
  ('D2000000-0000-0000-0000-000000000001', 'D1000000-0000-0000-0000-000000000002', 0, 0, 'Eva', 'Malá', 'Eva Malá', NULL, 'Mostecká 12', 'Praha', '11800', 'CZ', '+420 602 111 222', 'eva.mala@example.com', 'D3000000-0000-0000-0000-000000000001', NULL),
  ('D2000000-0000-0000-0000-000000000002', 'D1000000-0000-0000-0000-000000000002', 0, 0, 'Tomáš', 'Veselý', 'Tomáš Veselý', NULL, 'Mostecká 12', 'Praha', '11800', 'CZ', '+420 602 111 223', 'tomas.vesely@example.com', 'D3000000-0000-0000-0000-000000000002', 'objednávky'),
  ('D2000000-0000-0000-0000-000000000003', 'D1000000-0000-0000-0000-000000000003', 0, 0, 'Josef', 'Novák', 'Josef Novák', NULL, 'Hlavní 5', 'Brno', '60200', 'CZ', '+420 603 333 444', 'novak@example.com', 'D3000000-0000-0000-0000-000000000001', NULL);
INSERT INTO FirmaCenik (Firma, Cenik, Poradi) VALUES ('D1000000-0000-0000-0000-000000000002', 'C6000000-0000-0000-0000-000000000002', 1);
INSERT INTO FirmaCenovaHladina (Firma, CenovaHladina, Poradi) VALUES ('D1000000-0000-0000-0000-000000000003', 'C8000000-0000-0000-0000-000000000001', 1);

-- number series: local ones (numbered on the handheld) and two of the ERP (S5CisRada)
INSERT INTO Srv_Rada (ID, Nazev, Prefix, Cislo, PocetMist) VALUES ('E3000000-0000-0000-0000-000000000001', 'Faktury vydané', 'FV2025', 1, 4),
  ('E3000000-0000-0000-0000-000000000002', 'Příjmové pokladní doklady', 'PPD2025', 0, 4);
INSERT INTO CiselnaRada (ID, CiselnaRadaS5_ID, Nazev, Prefix, Cislo, PocetMist, PrnForm, PrnJazyk, PrnProhlaseniNaDokladech) VALUES
  ('E2000000-0000-0000-0000-000000000001', NULL, 'Objednávky přijaté', 'OP1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000002', 'E3000000-0000-0000-0000-000000000001', 'Faktury vydané', 'FV', 0, 4, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000003', NULL, 'Dobropisy', 'DB1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000004', NULL, 'Dodací listy přijaté', 'DLP1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000005', NULL, 'Dodací listy vydané', 'DLV1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000006', NULL, 'Příjemky', 'PR1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000007', NULL, 'Výdejky', 'VY1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000008', NULL, 'Převodky', 'PV1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000009', 'E3000000-0000-0000-0000-000000000002', 'Příjmové pokladní doklady', 'PPD', 0, 4, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000010', NULL, 'Výdajové pokladní doklady', 'VPD1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000011', NULL, 'Prodejky', 'PK1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000012', NULL, 'Inventurní doklady', 'INV1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000013', NULL, 'Faktury přijaté', 'FP1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000014', NULL, 'Kontroly', 'KO1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000015', NULL, 'Expedice', 'EX1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000016', NULL, 'Balení', 'BA1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000017', NULL, 'Pickování', 'PI1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000018', NULL, 'Mini inventury', 'MI1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000019', NULL, 'Výrobky', 'VR1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000020', NULL, 'Objednávky vydané', 'OV1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000021', NULL, 'Nabídky přijaté', 'NP1', 0, 5, 0, 0, NULL),
  ('E2000000-0000-0000-0000-000000000022', NULL, 'Nabídky vydané', 'NV1', 0, 5, 0, 0, NULL);

-- menu: folders (0), documents (1) of every type, address book (2), overviews (3), daily delivery (4),
-- cash state (6), daily report (7), stock (9), activities (13, 14)
INSERT INTO Menu (ID, ParentMenu, Kod, Nazev, TypMenu, TypDokladu, Poradi, CiselnaRada, VzorPrefix, ZpusobPlatby) VALUES
  ('E1000000-0000-0000-0000-000000000001', NULL, 'PRODEJ', 'Prodej', 0, 0, 1, NULL, NULL, NULL),
  ('E1000000-0000-0000-0000-000000000011', 'E1000000-0000-0000-0000-000000000001', 'OP', 'Objednávka přijatá', 1, 1, 11, 'E2000000-0000-0000-0000-000000000001', NULL, NULL),
  ('E1000000-0000-0000-0000-000000000012', 'E1000000-0000-0000-0000-000000000001', 'NV', 'Nabídka vydaná', 1, 22, 12, 'E2000000-0000-0000-0000-000000000022', NULL, NULL),
  ('E1000000-0000-0000-0000-000000000013', 'E1000000-0000-0000-0000-000000000001', 'FV', 'Faktura vydaná', 1, 2, 13, 'E2000000-0000-0000-0000-000000000002', NULL, 'F2000000-0000-0000-0000-000000000002'),
  ('E1000000-0000-0000-0000-000000000014', 'E1000000-0000-0000-0000-000000000001', 'DB', 'Dobropis', 1, 3, 14, 'E2000000-0000-0000-0000-000000000003', NULL, 'F2000000-0000-0000-0000-000000000002'),
  ('E1000000-0000-0000-0000-000000000015', 'E1000000-0000-0000-0000-000000000001', 'DLV', 'Dodací list vydaný', 1, 5, 15, 'E2000000-0000-0000-0000-000000000005', NULL, NULL),
  ('E1000000-0000-0000-0000-000000000016', 'E1000000-0000-0000-0000-000000000001', 'PK', 'Prodejka', 1, 11, 16, 'E2000000-0000-0000-0000-000000000011', NULL, 'F2000000-0000-0000-0000-000000000001'),
  ('E1000000-0000-0000-0000-000000000017', 'E1000000-0000-0000-0000-000000000001', 'PREHLED', 'Přehled dokladů', 3, 0, 17, NULL, NULL, NULL),
  ('E1000000-0000-0000-0000-000000000002', NULL, 'NAKUP', 'Nákup', 0, 0, 2, NULL, NULL, NULL),
  ('E1000000-0000-0000-0000-000000000021', 'E1000000-0000-0000-0000-000000000002', 'OV', 'Objednávka vydaná', 1, 20, 21, 'E2000000-0000-0000-0000-000000000020', NULL, NULL),
  ('E1000000-0000-0000-0000-000000000022', 'E1000000-0000-0000-0000-000000000002', 'NP', 'Nabídka přijatá', 1, 21, 22, 'E2000000-0000-0000-0000-000000000021', NULL, NULL),
  ('E1000000-0000-0000-0000-000000000023', 'E1000000-0000-0000-0000-000000000002', 'DLP', 'Dodací list přijatý', 1, 4, 23, 'E2000000-0000-0000-0000-000000000004', NULL, NULL),
  ('E1000000-0000-0000-0000-000000000024', 'E1000000-0000-0000-0000-000000000002', 'FP', 'Faktura přijatá', 1, 13, 24, 'E2000000-0000-0000-0000-000000000013', NULL, 'F2000000-0000-0000-0000-000000000002'),
  ('E1000000-0000-0000-0000-000000000025', 'E1000000-0000-0000-0000-000000000002', 'PREHLED', 'Přehled dokladů', 3, 0, 25, NULL, NULL, NULL),
  ('E1000000-0000-0000-0000-000000000003', NULL, 'SKLAD', 'Sklad', 0, 0, 3, NULL, NULL, NULL),
  ('E1000000-0000-0000-0000-000000000031', 'E1000000-0000-0000-0000-000000000003', 'PR', 'Příjemka', 1, 6, 31, 'E2000000-0000-0000-0000-000000000006', NULL, NULL),
  ('E1000000-0000-0000-0000-000000000032', 'E1000000-0000-0000-0000-000000000003', 'VY', 'Výdejka', 1, 7, 32, 'E2000000-0000-0000-0000-000000000007', NULL, NULL),
  ('E1000000-0000-0000-0000-000000000033', 'E1000000-0000-0000-0000-000000000003', 'PV', 'Převodka', 1, 8, 33, 'E2000000-0000-0000-0000-000000000008', NULL, NULL),
  ('E1000000-0000-0000-0000-000000000034', 'E1000000-0000-0000-0000-000000000003', 'INV', 'Inventura', 1, 12, 34, 'E2000000-0000-0000-0000-000000000012', NULL, NULL),
  ('E1000000-0000-0000-0000-000000000035', 'E1000000-0000-0000-0000-000000000003', 'VR', 'Výrobka', 1, 19, 35, 'E2000000-0000-0000-0000-000000000019', NULL, NULL),
  ('E1000000-0000-0000-0000-000000000036', 'E1000000-0000-0000-0000-000000000003', 'MI', 'Mini inventura', 1, 18, 36, 'E2000000-0000-0000-0000-000000000018', NULL, NULL),
  ('E1000000-0000-0000-0000-000000000037', 'E1000000-0000-0000-0000-000000000003', 'STAV', 'Stav skladu', 9, 7, 37, NULL, NULL, NULL),
  ('E1000000-0000-0000-0000-000000000038', 'E1000000-0000-0000-0000-000000000003', 'PREHLED', 'Přehled dokladů', 3, 0, 38, NULL, NULL, NULL),
  ('E1000000-0000-0000-0000-000000000004', NULL, 'EXPEDICE', 'Expedice', 0, 0, 4, NULL, NULL, NULL),
  ('E1000000-0000-0000-0000-000000000041', 'E1000000-0000-0000-0000-000000000004', 'ZAVOZ', 'Denní závoz', 4, 0, 41, NULL, NULL, NULL),
  ('E1000000-0000-0000-0000-000000000042', 'E1000000-0000-0000-0000-000000000004', 'KO', 'Kontrola příjmu', 1, 14, 42, 'E2000000-0000-0000-0000-000000000014', 'online', NULL),
  ('E1000000-0000-0000-0000-000000000043', 'E1000000-0000-0000-0000-000000000004', 'EX', 'Kontrola expedice', 1, 15, 43, 'E2000000-0000-0000-0000-000000000015', NULL, NULL),
  ('E1000000-0000-0000-0000-000000000044', 'E1000000-0000-0000-0000-000000000004', 'BA', 'Balení', 1, 16, 44, 'E2000000-0000-0000-0000-000000000016', NULL, NULL),
  ('E1000000-0000-0000-0000-000000000045', 'E1000000-0000-0000-0000-000000000004', 'PI', 'Pickování', 1, 17, 45, 'E2000000-0000-0000-0000-000000000017', NULL, NULL),
  ('E1000000-0000-0000-0000-000000000046', 'E1000000-0000-0000-0000-000000000004', 'PIOP', 'Pickování objednávek', 1, 17, 46, 'E2000000-0000-0000-0000-000000000017', 'OP', NULL),
  ('E1000000-0000-0000-0000-000000000047', 'E1000000-0000-0000-0000-000000000004', 'BAS', 'Balení - jen štítky', 1, 16, 47, 'E2000000-0000-0000-0000-000000000016', 'BA1', NULL),
  ('E1000000-0000-0000-0000-000000000005', NULL, 'POKLADNA', 'Pokladna', 0, 0, 5, NULL, NULL, NULL),
  ('E1000000-0000-0000-0000-000000000051', 'E1000000-0000-0000-0000-000000000005', 'PPD', 'Příjmový pokladní doklad', 1, 9, 51, 'E2000000-0000-0000-0000-000000000009', NULL, 'F2000000-0000-0000-0000-000000000001'),
  ('E1000000-0000-0000-0000-000000000052', 'E1000000-0000-0000-0000-000000000005', 'VPD', 'Výdajový pokladní doklad', 1, 10, 52, 'E2000000-0000-0000-0000-000000000010', NULL, 'F2000000-0000-0000-0000-000000000001'),
  ('E1000000-0000-0000-0000-000000000053', 'E1000000-0000-0000-0000-000000000005', 'STAVP', 'Stav pokladny', 6, 0, 53, NULL, NULL, NULL),
  ('E1000000-0000-0000-0000-000000000054', 'E1000000-0000-0000-0000-000000000005', 'PREHLED', 'Přehled dokladů', 3, 0, 54, NULL, NULL, NULL),
  ('E1000000-0000-0000-0000-000000000055', 'E1000000-0000-0000-0000-000000000005', 'REPORT', 'Denní report', 7, 0, 55, NULL, NULL, NULL),
  ('E1000000-0000-0000-0000-000000000006', NULL, 'ADRESAR', 'Adresář', 2, 0, 6, NULL, NULL, NULL),
  ('E1000000-0000-0000-0000-000000000007', NULL, 'AKTIVITA', 'Nová aktivita', 13, 0, 7, NULL, NULL, NULL),
  ('E1000000-0000-0000-0000-000000000008', NULL, 'AKTIVITY', 'Přehled aktivit', 14, 0, 8, NULL, NULL, NULL);
UPDATE Menu SET Zobrazit = 1, TisknoutCeny = 1, TisknoutBaliky = 1, VyzadovatPodpis = 0, KodMeny = 'CZK', Cenik = 'C6000000-0000-0000-0000-000000000001',
  CenikMenuOmezujeArtikly = 0, TypCeny = 0, TypZaokrouhleni = 0, ZpusobZaokrouhleni = 0, ZaokrouhlitNaRad = 0, SplatnostDod = 14,
  SkupinaDokladu_ID = 'E4000000-0000-0000-0000-0000000000' || substr('0' || TypDokladu, -2);
-- the daily report goes to handheld 3 only: a visible one turns off the upload on saving (CoApp.init)
UPDATE Menu SET KodPda = '3' WHERE TypMenu = 7;
-- packing documents numbered BA1... are finished with shipment data and carrier labels only, no items packed
UPDATE Menu SET TisknoutBaliky = 0 WHERE Kod = 'BAS';
-- a cash sale rounds its total to whole crowns
UPDATE Menu SET TypZaokrouhleni = 1, ZpusobZaokrouhleni = 0, ZaokrouhlitNaRad = 0 WHERE TypDokladu = 11 AND TypMenu = 1;
INSERT INTO SkladSkladyVydej_MenuMenu_SkladyVydej (Menu_SkladyVydej, SkladyVydej, PouzitVychoziPoziceZasob, VychoziPozice, ScanovatPozici)
  SELECT M.ID, S.ID, 1, NULL, 0 FROM Menu M, Sklad S WHERE (M.TypMenu = 1 AND M.TypDokladu NOT IN (4, 6, 9, 10, 13)) OR M.TypMenu IN (4, 9);
INSERT INTO SkladSkladyPrijem_MenuMenu_SkladyPrijem (Menu_SkladyPrijem, SkladyPrijem, PouzitVychoziPoziceZasob, VychoziPozice, ScanovatPozici)
  SELECT M.ID, S.ID, 1, NULL, 0 FROM Menu M, Sklad S WHERE (M.TypMenu = 1 AND M.TypDokladu IN (3, 4, 6, 8, 12, 13, 14, 19, 20)) OR M.TypMenu IN (4, 9);

-- carriers' parcel series and the server's number ranges; SSCC range
INSERT INTO CiselnaRadaBaliku (ID, PrepravniSluzbaID, TypStitku, Kod, Nazev, Prefix, CisloOd, CisloDo, Dobirka, DobirkaPovolitZmenu, Vaha, Prepravce, Odesilatel,
  ZpusobPlatby, ZpusobDopravy, BankaKod, BankaNazev, BankaNazevUctu, BankaCisloUctu, BankaIBAN, GenerovatSSCC, XmlExData) VALUES
  ('71000000-0000-0000-0000-000000000001', 'PPL-BALIK', 0, 'PPL', 'PPL balík', '4000', 1, 999999, 1, 1, 30, 'D1000000-0000-0000-0000-000000000005', 'D1000000-0000-0000-0000-000000000001', 'F2000000-0000-0000-0000-000000000003', 'F3000000-0000-0000-0000-000000000002', '0100', 'Vzorová banka', 'Vzorová obchodní', '123456789', 'CZ6501000000000123456789', 0, NULL),
  ('71000000-0000-0000-0000-000000000002', 'GLS-BP', 1, 'GLS', 'GLS BusinessParcel', '', 1, 999999, 1, 1, 40, 'D1000000-0000-0000-0000-000000000005', 'D1000000-0000-0000-0000-000000000001', NULL, NULL, '0100', 'Vzorová banka', 'Vzorová obchodní', '123456789', 'CZ6501000000000123456789', 0, NULL),
  ('71000000-0000-0000-0000-000000000003', 'DPD-CLASSIC', 3, 'DPD', 'DPD Classic', '1355', 1, 999999, 0, 0, 31.5, 'D1000000-0000-0000-0000-000000000005', 'D1000000-0000-0000-0000-000000000001', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 0, NULL),
  ('71000000-0000-0000-0000-000000000004', 'CP-DR', 5, 'CP', 'Česká pošta - balík do ruky', 'DR', 1, 99999999, 1, 0, 30, 'D1000000-0000-0000-0000-000000000005', 'D1000000-0000-0000-0000-000000000001', NULL, NULL, '0100', 'Vzorová banka', 'Vzorová obchodní', '123456789', 'CZ6501000000000123456789', 0, NULL),
  ('71000000-0000-0000-0000-000000000005', 'ZASILKOVNA', 12, 'ZAS', 'Zásilkovna', 'Z', 1, 9999999, 1, 1, 10, 'D1000000-0000-0000-0000-000000000005', 'D1000000-0000-0000-0000-000000000001', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 0, NULL),
  ('71000000-0000-0000-0000-000000000006', 'DHL-SPRINT', 20, 'DHL', 'DHL Freight CZ', '', 1, 999999, 0, 0, 1000, 'D1000000-0000-0000-0000-000000000005', 'D1000000-0000-0000-0000-000000000001', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 1, NULL),
  ('71000000-0000-0000-0000-000000000007', 'RABEN-CARGO', 23, 'RABEN', 'Raben Cargo', '', 1, 999999, 0, 0, 1000, 'D1000000-0000-0000-0000-000000000005', 'D1000000-0000-0000-0000-000000000001', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 0, NULL);
-- carriers called directly by the handheld, with the accounts of the stubs/web stand-ins: Messenger (URL,
-- customer, password, import key), Ulozenka (URL, shop, services, key), INTIME (URL, user, password),
-- Mall (URL, send the package count), Dachser (customer|branch|API key, product), GLS Poland (services,
-- user, password, customer; a carrier in Poland), FOFR (user|customer|password|depot, goods, service module)
INSERT INTO Firma (ID, Kod, ICO, Nazev, ObchNazev, ObchNazevDiacr, ObchUlice, ObchMisto, ObchPsc, ObchStat, ObchStatKod, ProvNazev, ProvNazevDiacr, ProvUlice, ProvMisto,
  ProvPsc, ProvStat, ProvStatKod, SplatnostPohledavek, SplatnostZavazku, VlastniSleva, HodnotaSlevy, ZpusobVyberuCeny, NewOrEdited) VALUES
  ('D1000000-0000-0000-0000-000000000006', 'GLSPL', '6340000000', 'GLS Poland Sp. z o.o.', 'GLS Poland Sp. z o.o.', 'GLS Poland Sp. z o.o.', 'Głuchowo, ul. Teczowa 10', 'Komorniki', '62-052', 'Polsko', 'PL',
   'GLS Poland', 'GLS Poland', 'Głuchowo, ul. Teczowa 10', 'Komorniki', '62-052', 'Polsko', 'PL', 0, 0, 0, 0, 0, 0);
INSERT INTO CiselnaRadaBaliku (ID, PrepravniSluzbaID, TypStitku, Kod, Nazev, Prefix, CisloOd, CisloDo, Dobirka, DobirkaPovolitZmenu, Vaha, DruhZasilky1, DruhZasilky2,
  DruhZasilky3, DruhZasilky4, Prepravce, Odesilatel, GenerovatSSCC) VALUES
  ('71000000-0000-0000-0000-000000000008', 'MESSENGER', 8, 'MSG', 'Messenger kurýr', '', 1, 999999, 0, 0, 30, '{web}/messenger/publicrest/', '1001', enc3des('heslo-msg'), enc3des('klic-msg'), 'D1000000-0000-0000-0000-000000000005', 'D1000000-0000-0000-0000-000000000001', 0),
  ('71000000-0000-0000-0000-000000000009', 'ULOZENKA', 7, 'ULZ', 'Uloženka', '', 1, 999999, 0, 0, 15, '{web}/ulozenka', '12', '00', enc3des('klic-ulozenka'), 'D1000000-0000-0000-0000-000000000005', 'D1000000-0000-0000-0000-000000000001', 0),
  ('71000000-0000-0000-0000-000000000010', 'INTIME', 6, 'INTIME', 'INTIME', '', 1, 999999, 0, 0, 30, '{web}/intime', 'intime', enc3des('heslo-intime'), NULL, 'D1000000-0000-0000-0000-000000000005', 'D1000000-0000-0000-0000-000000000001', 1),
  ('71000000-0000-0000-0000-000000000011', 'MALL', 26, 'MALL', 'Mall', '', 1, 999999, 0, 0, 30, '{web}/mall', '1', NULL, NULL, 'D1000000-0000-0000-0000-000000000005', 'D1000000-0000-0000-0000-000000000001', 0),
  ('71000000-0000-0000-0000-000000000012', 'DACHSER', 18, 'DACHSER', 'Dachser targoflex', '', 1, 999999, 0, 0, 1000, '100200|300|dachser-key', NULL, 'Y', NULL, 'D1000000-0000-0000-0000-000000000005', 'D1000000-0000-0000-0000-000000000001', 0),
  ('71000000-0000-0000-0000-000000000013', 'GLS-PL', 1, 'GLSPL', 'GLS Poland', '', 1, 999999, 0, 0, 40, '', 'glspl', enc3des('heslo-gls'), '500100', 'D1000000-0000-0000-0000-000000000006', 'D1000000-0000-0000-0000-000000000001', 0),
  ('71000000-0000-0000-0000-000000000014', 'FOFR', 21, 'FOFR', 'FOFR', 'FO', 1, 999999, 0, 0, 1000, 'fofr|2001|heslo-fofr|PH', 'Kava', NULL, NULL, 'D1000000-0000-0000-0000-000000000005', 'D1000000-0000-0000-0000-000000000001', 0);
-- PPL's parameters: User|CustID|password|weigh
UPDATE CiselnaRadaBaliku SET DruhZasilky1 = 'ppl-user|100200|ppl-heslo|0' WHERE TypStitku = 0;
-- Česká pošta: the country code that ends each parcel number
UPDATE CiselnaRadaBaliku SET DruhZasilky1 = 'CZ' WHERE TypStitku = 5;
INSERT INTO S5JET_Mobile_CiselnaRadaBaliku (ID, Cislo, CisloOd, CisloDo, PocetMist, Prefix, Dobirka, LockBy, Cislo2, CisloOd2, CisloDo2, PocetMist2, Prefix2) VALUES
  ('71000000-0000-0000-0000-000000000001', 0, 1, 999999, 7, '4000', 1, '', NULL, NULL, NULL, NULL, NULL),
  ('71000000-0000-0000-0000-000000000002', 0, 1, 999999, 11, '', 1, '', NULL, NULL, NULL, NULL, NULL),
  ('71000000-0000-0000-0000-000000000003', 0, 1, 999999, 10, '1355', 0, '', NULL, NULL, NULL, NULL, NULL),
  ('71000000-0000-0000-0000-000000000004', 0, 1, 99999999, 8, 'DR', 1, '', NULL, NULL, NULL, NULL, NULL),
  ('71000000-0000-0000-0000-000000000005', 0, 1, 9999999, 10, 'Z', 1, '', NULL, NULL, NULL, NULL, NULL),
  ('71000000-0000-0000-0000-000000000006', 0, 1, 999999, 8, '', 0, '', 0, 1, 999999, 14, 'JJD00'),
  ('71000000-0000-0000-0000-000000000007', 0, 1, 999999, 9, 'RAB', 0, '', 0, 1, 999999, 9, 'RBP'),
  ('71000000-0000-0000-0000-000000000014', 0, 1, 999999, 8, 'FO', 0, '', NULL, NULL, NULL, NULL, NULL);
INSERT INTO S5JET_Mobile_CiselnaRadaSSCC (ID, Cislo, CisloOd, CisloDo, Prefix, LockBy) VALUES ('A7000000-0000-0000-0000-000000000001', 0, 1, 999999999, '08594000', '');

-- route tables
INSERT INTO S5JET_Mobile_PPLS_Route (depo, region, sortcode, ZipFrom, ZipTo) VALUES ('01', 'PHA', 'P1', '10000', '19999'), ('06', 'BRN', 'B6', '60000', '69999');
INSERT INTO S5JET_Mobile_DHLFREIGHTCZ_Route (depo, region, sortcode, ZipFrom, ZipTo) VALUES ('PRG', 'CZ1', '100', '10000', '29999'), ('BRQ', 'CZ6', '600', '60000', '69999');
INSERT INTO S5JET_Mobile_SKPOST_Routes (name, hss, oss, ou, PostZip, MergedZip, AssignedZip) VALUES ('Bratislava 1', 'BA', 'BA1', '81000', '81000', '81000-81109', '81000');
INSERT INTO S5JET_UPS_URC (routecode, CountryCode, PostalFrom, PostalTo) VALUES ('CZ 100 1-00', 'CZ', '10000', '19999');
INSERT INTO S5JET_UPS_URCVER (fileversion, filecreated) VALUES ('URC-2025.1', '2025-01-01');
INSERT INTO S5JET_Mobile_GP_Route (depocode, routecode, CountryCode, PostalFrom, PostalTo) VALUES ('CZ10', '11', 'CZ', '10000', '19999');
INSERT INTO S5JET_Mobile_GeisCargo_Route (depocode, routecode, CountryCode, PostalFrom, PostalTo) VALUES ('CZ60', '62', 'CZ', '60000', '69999');
INSERT INTO S5JET_Mobile_DPD_Routes (ddepot, dsort, osort, fileversion, servicecodes, groupingpriority, routingplaces, DestinationCountry, BeginPostCode, EndPostCode) VALUES
  ('1355', 'P1', 'S1', '2025.01', '101', '1', 'PHA', 'CZ', '10000', '19999'), ('1360', 'B6', 'S6', '2025.01', '101', '1', 'BRN', 'CZ', '60000', '69999');
INSERT INTO Srv_Route (Dopravce, CountryCode, PostalFrom, PostalTo, Depo, Trasa) VALUES ('GLS', 'CZ', '10000', '29999', 'CZ01', '112'), ('GLS', 'CZ', '60000', '69999', 'CZ06', '601'),
  ('RABEN', 'CZ', '10000', '29999', 'PRG', 'R10'), ('RABEN', 'CZ', '60000', '69999', 'BRQ', 'R60');

-- orders: 1 café, to fulfil on the daily round; 2 grocery, to pick; 3 café, picked into box B001;
-- 4 to the supplier; 5 café, to pick in OP mode by Jan Novák; 6 grocery, cheese weighed when picked in OP mode
-- by Karel Dvořák
INSERT INTO Vzor (ID, Nazev, Cislo, PrijatyDoklad, VariabilniSymbol, TypVzoru, DatumVytvoreni, DatumDokladu, DatumVyriditDo, Firma, DodAdrNazev, DodAdrUlice,
  DodAdrMisto, DodAdrPsc, DodAdrStat, ZpusobPlatby, ZpusobDopravy, KodMeny, PevneCeny, Sleva, CenaZaklad, CenaDPH, CenaCelkem, PocetPolozek, PocetPolozekProVykryti,
  PocetJednotek, SpecialniRezim) VALUES
  ('81000000-0000-0000-0000-000000000001', 'Objednávka kávy a hrnků', 'OBJ25001', 'K-17', '25001', 1, '2025-03-03 09:15:00', '2025-03-03 00:00:00', '2025-03-07 23:59:59', 'D1000000-0000-0000-0000-000000000002', 'Kavárna U Mostu', 'Mostecká 12', 'Praha', '11800', 'CZ', 'F2000000-0000-0000-0000-000000000002', 'F3000000-0000-0000-0000-000000000003', 'CZK', 0, 0, 4184, 878.64, 5062.64, 2, 2, 16, 0),
  ('81000000-0000-0000-0000-000000000002', 'Objednávka čaje a mléka', 'OBJ25002', 'N-3', '25002', 1, '2025-03-04 10:00:00', '2025-03-04 00:00:00', '2025-03-10 23:59:59', 'D1000000-0000-0000-0000-000000000003', 'Potraviny Novák', 'Hlavní 5', 'Brno', '60200', 'CZ', 'F2000000-0000-0000-0000-000000000001', 'F3000000-0000-0000-0000-000000000002', 'CZK', 0, 0, 2078.8, 249.46, 2328.26, 2, 2, 32, 0),
  ('81000000-0000-0000-0000-000000000003', 'Objednávka kávy', 'OBJ25003', 'K-18', '25003', 1, '2025-03-05 08:30:00', '2025-03-05 00:00:00', '2025-03-07 23:59:59', 'D1000000-0000-0000-0000-000000000002', 'Kavárna U Mostu', 'Mostecká 12', 'Praha', '11800', 'CZ', 'F2000000-0000-0000-0000-000000000002', 'F3000000-0000-0000-0000-000000000002', 'CZK', 0, 0, 1645, 345.45, 1990.45, 1, 0, 5, 0),
  ('81000000-0000-0000-0000-000000000004', 'Objednávka kávy u dodavatele', 'OV25001', NULL, NULL, 2, '2025-03-02 14:00:00', '2025-03-02 00:00:00', '2025-03-14 23:59:59', 'D1000000-0000-0000-0000-000000000004', NULL, NULL, NULL, NULL, NULL, 'F2000000-0000-0000-0000-000000000002', NULL, 'CZK', 0, 0, 25000, 5250, 30250, 1, 1, 100, 0),
  ('81000000-0000-0000-0000-000000000005', 'Objednávka sady', 'OBJ25004', 'K-19', '25004', 1, '2025-03-06 11:00:00', '2025-03-06 00:00:00', '2025-03-12 23:59:59', 'D1000000-0000-0000-0000-000000000002', 'Kavárna U Mostu', 'Mostecká 12', 'Praha', '11800', 'CZ', 'F2000000-0000-0000-0000-000000000002', 'F3000000-0000-0000-0000-000000000002', 'CZK', 0, 0, 1298, 272.58, 1570.58, 1, 1, 2, 0),
  ('81000000-0000-0000-0000-000000000006', 'Objednávka sýra', 'OBJ25005', 'N-4', '25005', 1, '2025-03-06 14:00:00', '2025-03-06 00:00:00', '2025-03-12 23:59:59', 'D1000000-0000-0000-0000-000000000003', 'Potraviny Novák', 'Hlavní 5', 'Brno', '60200', 'CZ', 'F2000000-0000-0000-0000-000000000001', 'F3000000-0000-0000-0000-000000000002', 'CZK', 0, 0, 312.08, 37.45, 349.53, 1, 1, 1.5, 0);
INSERT INTO VzorPolozka (ID, Vzor, Nazev, Artikl, Sklad, Zasoba, Mnozstvi, TypCeny, SazbaDPH, CenaJednotkova, VazbaTypVazby, VazbaPocetCelek, VazbaPocetPrvek,
  VazbaIgnorovatPomer, VazbaPricitatCenu, VazbaZobrazovatNaVystupu, Poradi, ZarukaSpecialniRezim) VALUES
  ('82000000-0000-0000-0000-000000000001', '81000000-0000-0000-0000-000000000001', 'Káva zrnková 1 kg', 'C1000000-0000-0000-0000-000000000001', 'B1000000-0000-0000-0000-000000000001', 'C4000000-0000-0000-0000-000000000001', 10, 0, 'F1000000-0000-0000-0000-000000000001', 329, 0, 0, 0, 0, 0, 0, 1, 0),
  ('82000000-0000-0000-0000-000000000002', '81000000-0000-0000-0000-000000000001', 'Hrnek keramický', 'C1000000-0000-0000-0000-000000000003', 'B1000000-0000-0000-0000-000000000001', 'C4000000-0000-0000-0000-000000000003', 6, 0, 'F1000000-0000-0000-0000-000000000001', 149, 0, 0, 0, 0, 0, 0, 2, 0),
  ('82000000-0000-0000-0000-000000000003', '81000000-0000-0000-0000-000000000002', 'Čaj zelený 100 g', 'C1000000-0000-0000-0000-000000000002', 'B1000000-0000-0000-0000-000000000001', 'C4000000-0000-0000-0000-000000000002', 20, 0, 'F1000000-0000-0000-0000-000000000002', 84.55, 0, 0, 0, 0, 0, 0, 1, 0),
  ('82000000-0000-0000-0000-000000000004', '81000000-0000-0000-0000-000000000002', 'Mléko trvanlivé 1 l', 'C1000000-0000-0000-0000-000000000004', 'B1000000-0000-0000-0000-000000000001', 'C4000000-0000-0000-0000-000000000004', 12, 0, 'F1000000-0000-0000-0000-000000000002', 32.33, 0, 0, 0, 0, 0, 0, 2, 0),
  ('82000000-0000-0000-0000-000000000005', '81000000-0000-0000-0000-000000000003', 'Káva zrnková 1 kg', 'C1000000-0000-0000-0000-000000000001', 'B1000000-0000-0000-0000-000000000001', 'C4000000-0000-0000-0000-000000000001', 0, 0, 'F1000000-0000-0000-0000-000000000001', 329, 0, 0, 0, 0, 0, 0, 1, 0),
  ('82000000-0000-0000-0000-000000000006', '81000000-0000-0000-0000-000000000004', 'Káva zrnková 1 kg', 'C1000000-0000-0000-0000-000000000001', 'B1000000-0000-0000-0000-000000000001', 'C4000000-0000-0000-0000-000000000001', 100, 0, 'F1000000-0000-0000-0000-000000000001', 250, 0, 0, 0, 0, 0, 0, 1, 0),
  ('82000000-0000-0000-0000-000000000007', '81000000-0000-0000-0000-000000000005', 'Dárková sada káva + 2 hrnky', 'C1000000-0000-0000-0000-000000000008', 'B1000000-0000-0000-0000-000000000001', 'C4000000-0000-0000-0000-000000000008', 2, 0, 'F1000000-0000-0000-0000-000000000001', 649, 0, 0, 0, 0, 0, 0, 1, 0),
  ('82000000-0000-0000-0000-000000000008', '81000000-0000-0000-0000-000000000006', 'Sýr eidam 30 %', 'C1000000-0000-0000-0000-000000000006', 'B1000000-0000-0000-0000-000000000001', 'C4000000-0000-0000-0000-000000000006', 1.5, 0, 'F1000000-0000-0000-0000-000000000002', 208.05, 0, 0, 0, 0, 0, 0, 1, 0);
INSERT INTO Objednavky_ObjednavkaPrijata (ID, Deleted, PriznakVyrizeno) VALUES ('81000000-0000-0000-0000-000000000001', 0, 0), ('81000000-0000-0000-0000-000000000002', 0, 0),
  ('81000000-0000-0000-0000-000000000003', 0, 1), ('81000000-0000-0000-0000-000000000005', 0, 0);
INSERT INTO Objednavky_ObjednavkaVydana (ID, Deleted, PriznakVyrizeno) VALUES ('81000000-0000-0000-0000-000000000004', 0, 0);

-- documents kept by the ERP: 1 invoice to the café (part paid), 2 received invoice from the supplier,
-- 3 delivery note picked from order 3 (in box B001), 4 packing document for the grocery (work list)
INSERT INTO Doklad (ID, TypSklPohybu, TypProdCen, TypDokladu, Nazev, Cislo, PrijatyDoklad, VariabilniSymbol, VykryvaVzor, Vystavil, DatumVytvoreni, DatumDokladu, Dodavatel,
  Firma, DodAdrNazev, DodAdrUlice, DodAdrMisto, DodAdrPsc, DodAdrStat, Stredisko, ZpusobPlatby, ZpusobDopravy, KodMeny, PevneCeny, Sleva, CenaZaklad, CenaDPH, CenaCelkem,
  Zaokrouhleni, PocetPolozek, PocetJednotek, Poznamka, Uploaded) VALUES
  ('91000000-0000-0000-0000-000000000001', 1, 0, 2, 'Faktura za kávu', 'FV20250001', NULL, '20250001', NULL, 'A1000000-0000-0000-0000-000000000001', '2025-02-20 10:00:00', '2025-02-20 00:00:00', 'D1000000-0000-0000-0000-000000000001',
   'D1000000-0000-0000-0000-000000000002', 'Kavárna U Mostu', 'Mostecká 12', 'Praha', '11800', 'CZ', 'F4000000-0000-0000-0000-000000000001', 'F2000000-0000-0000-0000-000000000002', 'F3000000-0000-0000-0000-000000000003', 'CZK', 0, 0, 778, 163.38, 941.38,
   0, 1, 2, NULL, 1),
  ('91000000-0000-0000-0000-000000000002', 2, 0, 13, 'Dodávka kávy', 'FP1-00001', 'CI-2025-118', '2025118', NULL, 'A1000000-0000-0000-0000-000000000001', '2025-02-25 09:00:00', '2025-02-25 00:00:00', 'D1000000-0000-0000-0000-000000000004',
   'D1000000-0000-0000-0000-000000000004', NULL, NULL, NULL, NULL, NULL, 'F4000000-0000-0000-0000-000000000001', 'F2000000-0000-0000-0000-000000000002', NULL, 'CZK', 0, 0, 5000, 1050, 6050,
   0, 1, 20, NULL, 1),
  ('91000000-0000-0000-0000-000000000003', 1, 0, 5, 'Objednávka kávy', 'DLOBJ25003', 'K-18', '25003', '81000000-0000-0000-0000-000000000003', 'A1000000-0000-0000-0000-000000000003', '2025-03-05 13:00:00', '2025-03-05 00:00:00', 'D1000000-0000-0000-0000-000000000001',
   'D1000000-0000-0000-0000-000000000002', 'Kavárna U Mostu', 'Mostecká 12', 'Praha', '11800', 'CZ', 'F4000000-0000-0000-0000-000000000001', 'F2000000-0000-0000-0000-000000000002', 'F3000000-0000-0000-0000-000000000002', 'CZK', 0, 0, 1645, 345.45, 1990.45,
   0, 1, 5, NULL, 1),
  ('91000000-0000-0000-0000-000000000004', 0, 0, 16, 'Balení pro Potraviny Novák', 'BA1-00001', 'N-3', NULL, NULL, 'A1000000-0000-0000-0000-000000000003', '2025-03-05 14:00:00', '2025-03-05 00:00:00', 'D1000000-0000-0000-0000-000000000001',
   'D1000000-0000-0000-0000-000000000003', 'Potraviny Novák', 'Hlavní 5', 'Brno', '60200', 'CZ', 'F4000000-0000-0000-0000-000000000001', 'F2000000-0000-0000-0000-000000000003', 'F3000000-0000-0000-0000-000000000002', 'CZK', 0, 0, 845.5, 101.46, 946.96,
   0, 1, 10, NULL, 1);
INSERT INTO DokladPolozka (ID, Doklad, Zasoba, Sklad, Artikl, Stredisko, Mnozstvi, PevnaCena, Sleva, TypCeny, SazbaDPH, PolozkaCeniku, CenaJednotkova, CenaPoSleve,
  CenaZaklad, CenaDPH, CenaCelkem, Poradi, VazbaTypVazby, VazbaPocetCelek, VazbaPocetPrvek, VazbaIgnorovatPomer, VazbaPricitatCenu, VazbaZobrazovatNaVystupu, ZarukaVzor) VALUES
  ('92000000-0000-0000-0000-000000000001', '91000000-0000-0000-0000-000000000001', 'C4000000-0000-0000-0000-000000000001', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000001', NULL, 2, 0, 0, 0, 'F1000000-0000-0000-0000-000000000001', 'C7000000-0000-0000-0000-000000000001', 389, 389, 778, 163.38, 941.38, 1, 0, 0, 0, 0, 0, 0, 0),
  ('92000000-0000-0000-0000-000000000002', '91000000-0000-0000-0000-000000000002', 'C4000000-0000-0000-0000-000000000001', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000001', NULL, 20, 0, 0, 0, 'F1000000-0000-0000-0000-000000000001', NULL, 250, 250, 5000, 1050, 6050, 1, 0, 0, 0, 0, 0, 0, 0),
  ('92000000-0000-0000-0000-000000000003', '91000000-0000-0000-0000-000000000003', 'C4000000-0000-0000-0000-000000000001', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000001', NULL, 5, 0, 0, 0, 'F1000000-0000-0000-0000-000000000001', NULL, 329, 329, 1645, 345.45, 1990.45, 1, 0, 0, 0, 0, 0, 0, 0),
  ('92000000-0000-0000-0000-000000000004', '91000000-0000-0000-0000-000000000004', 'C4000000-0000-0000-0000-000000000002', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000002', NULL, 10, 0, 0, 0, 'F1000000-0000-0000-0000-000000000002', NULL, 84.55, 84.55, 845.5, 101.46, 946.96, 1, 0, 0, 0, 0, 0, 0, 0);
UPDATE DokladPolozka SET VykryvaPolozku = '82000000-0000-0000-0000-000000000005', VzorMnozstvi = 5 WHERE ID = '92000000-0000-0000-0000-000000000003';
INSERT INTO DokladPolozkaDPH (ID, Doklad, SazbaDPH, CenaZaklad, CenaDPH, CenaCelkem) VALUES
  ('93000000-0000-0000-0000-000000000001', '91000000-0000-0000-0000-000000000001', 'F1000000-0000-0000-0000-000000000001', 778, 163.38, 941.38),
  ('93000000-0000-0000-0000-000000000002', '91000000-0000-0000-0000-000000000002', 'F1000000-0000-0000-0000-000000000001', 5000, 1050, 6050),
  ('93000000-0000-0000-0000-000000000003', '91000000-0000-0000-0000-000000000003', 'F1000000-0000-0000-0000-000000000001', 1645, 345.45, 1990.45);
INSERT INTO Faktura (ID, Dobropis, DatumSplatnosti) VALUES ('91000000-0000-0000-0000-000000000001', 0, '2025-03-06 23:59:59');
INSERT INTO FakturaPrijata (ID, DatumSplatnosti) VALUES ('91000000-0000-0000-0000-000000000002', '2025-03-27 23:59:59');
UPDATE Doklad SET DodAdrOsoba = 'Josef Novák' WHERE ID = '91000000-0000-0000-0000-000000000004';
INSERT INTO ExpediceBaleni (ID, NewOrEdited, ZbyvaKUhrade, TypZdrojDokladu, BaleniID, CisloBoxu) VALUES ('91000000-0000-0000-0000-000000000004', 0, 946.96, 5, NULL, NULL);
INSERT INTO PoklDoklad (ID, CiselnaRadaS5_ID, CisloRadyS5, FromMenu, TypDokladu, Nazev, Cislo, ParovaciSymbol, HradiDoklad, Vystavil, DatumVytvoreni, DatumDokladu, Firma,
  Predkontace, Stredisko, CenaCelkem, Uploaded) VALUES
  ('94000000-0000-0000-0000-000000000001', 'E3000000-0000-0000-0000-000000000002', 0, 'E1000000-0000-0000-0000-000000000051', 9, 'Úhrada - Faktura vydaná (FV20250001)', 'PPD20250000', '20250001',
   '91000000-0000-0000-0000-000000000001', 'A1000000-0000-0000-0000-000000000001', '2025-02-27 15:00:00', '2025-02-27 00:00:00', 'D1000000-0000-0000-0000-000000000002',
   'F7000000-0000-0000-0000-000000000001', 'F4000000-0000-0000-0000-000000000001', 200, 1);

-- pick jobs: order 2 waiting (delivery note), order 3 picked into box B001, order 5 waiting in OP mode for Jan Novák,
-- order 6 waiting in OP mode for Karel Dvořák
INSERT INTO Srv_Pickovani (Vzor, TypDokladu, TypCilovehoDokladu, Poradi, Uzivatel, KodPda, Pickup, Stav, Doklad, CisloBoxu, DatumPrirazeniBoxu) VALUES
  ('81000000-0000-0000-0000-000000000002', 5, 5, 1, NULL, NULL, NULL, 0, NULL, NULL, NULL),
  ('81000000-0000-0000-0000-000000000003', 5, 5, 2, NULL, NULL, NULL, 2, '91000000-0000-0000-0000-000000000003', 'B001', '2025-03-05 13:00:00'),
  ('81000000-0000-0000-0000-000000000005', 1, 5, 3, 'A1000000-0000-0000-0000-000000000001', NULL, NULL, 0, NULL, NULL, NULL),
  ('81000000-0000-0000-0000-000000000006', 1, 5, 4, 'A1000000-0000-0000-0000-000000000003', NULL, NULL, 0, NULL, NULL, NULL);

-- check templates: receipt of the supplier's delivery, and a dispatch
INSERT INTO VzorKontrola (ID, Nazev, Cislo, VariabilniSymbol, TypDokladu, DatumVytvoreni, Firma, Stredisko, KodMeny, CenaZaklad, CenaDPH, CenaCelkem, Koncept, ZpusobProvedeni, Poznamka, CilovySklad) VALUES
  ('83000000-0000-0000-0000-000000000001', 'Příjem dodávky kávy a čaje', 'DLP-0001', '2025118', 4, '2025-03-06 07:00:00', 'D1000000-0000-0000-0000-000000000004', 'F4000000-0000-0000-0000-000000000001', 'CZK', 16350, 2574, 18924, 0, 0, NULL, 'B1000000-0000-0000-0000-000000000001'),
  ('83000000-0000-0000-0000-000000000002', 'Expedice pro Kavárnu U Mostu', 'EXP-0001', '25001', 5, '2025-03-06 12:00:00', 'D1000000-0000-0000-0000-000000000002', 'F4000000-0000-0000-0000-000000000001', 'CZK', 894, 187.74, 1081.74, 0, 1, NULL, NULL);
INSERT INTO VzorKontrolaPolozka (ID, Vzor, Zasoba, Sklad, Artikl, Mnozstvi, TypCeny, SazbaDPH, CenaJednotkova, VazbaTypVazby, VazbaPocetCelek, VazbaPocetPrvek, VazbaIgnorovatPomer,
  VazbaPricitatCenu, VazbaZobrazovatNaVystupu, Poradi, Special, Poznamka) VALUES
  ('84000000-0000-0000-0000-000000000001', '83000000-0000-0000-0000-000000000001', 'C4000000-0000-0000-0000-000000000001', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000001', 50, 0, 'F1000000-0000-0000-0000-000000000001', 250, 0, 0, 0, 0, 0, 0, 1, 0, NULL),
  ('84000000-0000-0000-0000-000000000002', '83000000-0000-0000-0000-000000000001', 'C4000000-0000-0000-0000-000000000002', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000002', 40, 0, 'F1000000-0000-0000-0000-000000000002', 96.25, 0, 0, 0, 0, 0, 0, 2, 0, NULL),
  ('84000000-0000-0000-0000-000000000003', '83000000-0000-0000-0000-000000000002', 'C4000000-0000-0000-0000-000000000003', 'B1000000-0000-0000-0000-000000000001', 'C1000000-0000-0000-0000-000000000003', 6, 0, 'F1000000-0000-0000-0000-000000000001', 149, 0, 0, 0, 0, 0, 0, 1, 0, NULL);

-- stock-take of the main warehouse, assigned to handheld 2
INSERT INTO Inventura (ID, Datum, Popis, Sklad, KodPda) VALUES ('95000000-0000-0000-0000-000000000001', '2025-03-31 00:00:00', 'Inventura hlavního skladu 2025', 'B1000000-0000-0000-0000-000000000001', '2');

-- activities of the café
INSERT INTO Adresar_Aktivita (ID, Firma_ID, Typ_ID, Stredisko_ID, Zakazka_ID, Cinnost_ID, Uzivatel_ID, Prideleno_ID, Popis, Poznamka, DatumACasZahajeni, DatumACasUkonceni,
  PlanovaneZahajeni, PlanovaneUkonceni, Termin, Splneno, Deleted, Create_date) VALUES
  ('97000000-0000-0000-0000-000000000001', 'D1000000-0000-0000-0000-000000000002', 'F8000000-0000-0000-0000-000000000001', 'F4000000-0000-0000-0000-000000000001', NULL, 'F6000000-0000-0000-0000-000000000001', 'A1000000-0000-0000-0000-000000000001', 'A1000000-0000-0000-0000-000000000001', 'Schůzka', 'Nabídka nové směsi', '2025-02-10 10:00:00', '2025-02-10 11:00:00', '2025-02-10 10:00:00', '2025-02-10 11:00:00', NULL, 1, 0, '2025-02-03 08:00:00'),
  ('97000000-0000-0000-0000-000000000002', 'D1000000-0000-0000-0000-000000000002', 'F8000000-0000-0000-0000-000000000002', NULL, NULL, NULL, 'A1000000-0000-0000-0000-000000000002', 'A1000000-0000-0000-0000-000000000001', 'Telefonát', 'Zavolat kvůli reklamaci hrnků', NULL, NULL, '2025-03-10 09:00:00', '2025-03-10 09:30:00', '2025-03-12 23:59:59', 0, 0, '2025-03-04 12:00:00');

-- EET sale point (the certificate's password is eet123)
INSERT INTO EETProdejniMisto (ID, OznaceniProvozovny, OznaceniPokladny, RezimTrzby, CertifikatID, CertifikatDescription, CertifikatSerialNumber, CertifikatPwd, CertificateData) VALUES
  ('96000000-0000-0000-0000-000000000001', 11, 'POK1', 0, 'eet', 'CN=CZ12345678', '', enc3des('eet123'), eetcert());
