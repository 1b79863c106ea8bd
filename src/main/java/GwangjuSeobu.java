/*
 * Counts the result pages the Gwangju Seobu price list has for one date by requesting page 1, 2
 * and so on until a page's list has no li items; main prints this for a fixed date.
 */
import java.io.IOException;
import java.io.UncheckedIOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GwangjuSeobu {


	public static void main(String[] args) {
		int number = getNumberOfPages(2016, 6, 27);
		System.out.println(number);
	}

	public static int getNumberOfPages(int year, int month, int day) {
		int count = 1;
		boolean hasItem = true;
		while (hasItem) {
			try {
				Document doc = Jsoup
						.connect("http://seobu-market.gwangju.go.kr/sub3/sub_3_1_1.asp?page_num="
								+ count + "&yy=" + year + "&mm=" + month + "&dd=" + day)
						.get();
				Element div = doc.getElementById("real_board_list");
				Element ul = div.getElementsByTag("ul").first();
				Elements lstLI = ul.getElementsByTag("li");
				if (lstLI.size() > 0) {
					count++;
				} else {
					hasItem = false;
				}

			} catch (IOException e) {
				// Network failures end the count as an unchecked exception.
				throw new UncheckedIOException(e);
			}
			System.out.println("=>" + count);
		}
		// count stops one past the last full page, so full pages 1 to 3 and an empty page 4 give
		// 3.
		return count - 1;
	}

}
