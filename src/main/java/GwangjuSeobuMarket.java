/**
 * Program entry point that creates one MultiThread1 and calls its start method.
 */
public class GwangjuSeobuMarket {

	public static void main(String[] args) {
		MultiThread1 mt = new MultiThread1();
		mt.start();
	}

}
