// Stand-in for the ARES company register's REST lookup (GET
// https://ares.gov.cz/ekonomicke-subjekty-v-be/rest/ekonomicke-subjekty/<ICO>), as TaskAres calls it.
// It answers from the small register below: the company as JSON, 404 for an ICO it does not hold,
// 400 for a malformed ICO (not 8 digits or a bad check digit).
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

class AresApi implements HttpHandler
{
	static final String PATH="/ekonomicke-subjekty-v-be/rest/ekonomicke-subjekty/";

	/** ICO, name, DIC (or null), municipality, city district (or null), street (or null), house no., orientation no. (or null), PSC */
	private static final String[][] REGISTER={
		{"27451038", "Alfa Stroj s.r.o.", "CZ27451038", "Praha", "Praha 4", "Na Pankráci", "1690", "12", "14000"},
		{"06312012", "Beta Obchod a.s.", "CZ06312012", "Brno", null, "Hlavní", "205", null, "60200"},
		{"72019859", "Jan Novák", null, "Olomouc", null, "Dlouhá", "5", "3", "77900"},
		{"25384716", "Statek Lhota s.r.o.", "CZ25384716", "Lhota", null, null, "15", null, "53701"},
	};

	private final Map<String, String[]> register=new LinkedHashMap<>();

	AresApi()
	{
		for(String[] r:REGISTER)
			register.put(r[0], r);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		String ico=ex.getRequestURI().getPath().substring(PATH.length());
		if(!"GET".equals(ex.getRequestMethod()))
			Http.send(ex, 405, "application/json", error("CHYBA_VSTUPU", "Metoda není podporována."));
		else if(!validIco(ico))
			Http.send(ex, 400, "application/json", error("CHYBA_VSTUPU", "Chybně zadaný vstup: IČO "+ico));
		else if(!register.containsKey(ico))
			Http.send(ex, 404, "application/json", error("NENALEZENO", "Ekonomický subjekt nebyl nalezen."));
		else
			Http.send(ex, 200, "application/json", company(register.get(ico)));
	}

	/** 8 digits, the last one the weighted modulo 11 check digit of the first seven. */
	static boolean validIco(String ico)
	{
		if(!ico.matches("\\d{8}"))
			return false;
		int sum=0;
		for(int i=0; i<7; i++)
			sum+=(ico.charAt(i)-'0')*(8-i);
		return (11-sum%11)%10==ico.charAt(7)-'0';
	}

	private static String company(String[] r)
	{
		String cislo=r[6]+(r[7]!=null?"/"+r[7]:"");
		String obec=r[4]!=null?r[4]:r[3];
		StringBuilder sb=new StringBuilder("{");
		sb.append("\"ico\":").append(Http.json(r[0]));
		sb.append(",\"obchodniJmeno\":").append(Http.json(r[1]));
		sb.append(",\"sidlo\":{\"kodStatu\":\"CZ\",\"nazevStatu\":\"Česká republika\"");
		sb.append(",\"nazevObce\":").append(Http.json(r[3]));
		if(r[4]!=null)
			sb.append(",\"nazevMestskeCastiObvodu\":").append(Http.json(r[4]));
		if(r[5]!=null)
			sb.append(",\"nazevUlice\":").append(Http.json(r[5]));
		sb.append(",\"cisloDomovni\":").append(r[6]);
		if(r[7]!=null)
			sb.append(",\"cisloOrientacni\":").append(r[7]);
		sb.append(",\"psc\":").append(r[8]);
		sb.append(",\"textovaAdresa\":").append(Http.json((r[5]!=null?r[5]+" ":"č.p. ")+cislo+", "+obec+", "+r[8]));
		sb.append("}");
		if(r[2]!=null)
			sb.append(",\"dic\":").append(Http.json(r[2]));
		return sb.append("}").toString();
	}

	private static String error(String kod, String popis)
	{
		return "{\"kod\":"+Http.json(kod)+",\"popis\":"+Http.json(popis)+"}";
	}
}
