package com.lanbelor.arr.db.bean.REMOVEME;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class Main {

	//List of colors which are considered as a "NICE" color
	private static final List<String> NICE_COLORS = Arrays.asList("RED", "BLUE", "GREEN");

	public static void main(String[] args) {

		//Prepare a List of some colors
		List<String> colors = new ArrayList<>(Arrays.asList("RED", "BLUE", "GREEN", "BLACK", "YELLOW", "PURPLE"));

		//TESTING JAVA7 FUNTIONALITY ##########
		//let us remove BLACK from the list
		Iterator<String> color = colors.iterator();
		// Removing through the iterator keeps the loop valid, where colors.remove() inside the
		// loop would throw ConcurrentModificationException. This works only because colors is an
		// ArrayList copy: the fixed-size Arrays.asList list rejects removal.
		while(color.hasNext()){
			String oneColor = color.next();

			// Using the constant as receiver tolerates null elements. The match ignores case, but
			// NICE_COLORS.contains below is case-sensitive.
			if("BLACK".equalsIgnoreCase(oneColor)){
				color.remove();
			}
		}
		System.out.println("Filtered List using java7: " + colors);





		//TESTING JAVA8 FUNTIONALITY ##########
		//let us remove PURPLE from the list
		colors.removeIf( color1 -> "PURPLE".equalsIgnoreCase(color1) );
		System.out.println("Filtered List using java8: " + colors);








		//Now lets generate a String based on a List by checking whether the element is included in OUR NICE_COLOR List

		StringBuilder filteredColorsBuilder = new StringBuilder();
		// Example: colors is now RED, BLUE, GREEN, YELLOW, and the loop builds "RED,BLUE,GREEN"
		// with no trailing comma.
		boolean first = true;


		//We set a flag "first" because we don't want a comma to be appended
		//at the end of String, so we need to know when we are at 
		//the first element


		//TESTING JAVA7 FUNTIONALITY ##########
		for (int i = 0; i < colors.size(); i++) {

			//Check if element is included in the NICE_COLORS List
			if(NICE_COLORS.contains(colors.get(i))){

				//If it is not the first element, don't forget to add a ,
				if(!first){
					filteredColorsBuilder.append(",");
				}

				filteredColorsBuilder.append(colors.get(i));

				first = false;//We are no longer at the first element
			}

		}

		String filteredColors = filteredColorsBuilder.toString();
		System.out.println("Filtered List as String using java7: " + filteredColors);




		//TESTING JAVA8 FUNTIONALITY ##########
		//Lets use a more conscise way but still equivalent to the above!
		//elements in the list are streamed one by one then filtered
		//then collected via Collectors.joining in order to get a string
		//joined by ,
		filteredColors = colors
				.stream()
				.filter(nice -> NICE_COLORS.contains(nice))
				.collect(Collectors.joining(","));

		System.out.println("Filtered List as String using java8: " + filteredColors);






		//Now let's have a look at more fun stuff with Collecting and Counting
		//first, we prepare a list of phrases
		List<String> phrases = new ArrayList<>(Arrays.asList("Hello World", "Today is Sunny", "The Cat is on the table"));





		//Using java8!

		//first! let's collect all strings by word
		//our first mapping converts each element to an array of strings (which is each phrase split by word)

		//Then here is the flatMap functionality: each array of words is turned into a stream
		//using Arrays.stream, after that all streams are flatmapped together into one big single stream!
		List<String> words = phrases.stream()
				.map(phrase -> phrase.split(" "))
				.flatMap(arrayOfWords -> Arrays.stream(arrayOfWords))
				.collect(Collectors.toList());		

		// Yields 11 words: 2 + 3 + 6. Splitting on a single space turns consecutive spaces into
		// empty strings that still count as words.
		System.out.println("Collecting words out of a list of phrases using java8: "+words);




		words = phrases.stream()
				.map(phrase -> phrase.split(" "))
				.flatMap(Arrays::stream)//here you see an elegant way of using method reference
				.collect(Collectors.toList());

		System.out.println("Collecting words out of a list of phrases using java8(different code): " + words);






		//Third, let's count words using java8
		//this way is also using flatmap then we just count elements in our result stream of flatMap
		long howManyWords = phrases.stream()
				.map(phrase -> phrase.split(" "))
				.flatMap(Arrays::stream)
				.count();
		System.out.println("Counting the numder of words in the list of phrases using java8: "+howManyWords);






		//a simpler count, lets calculate the number of words in the entire phrases using reduce function
		//Reduction is a terminal operation and takes a BinaryOperator as a parameter and it will return an Optional.
		howManyWords = phrases.stream()
				.map(phrase -> phrase.split(" ").length)
				.reduce((numberOfWordsInPhrase1, numberOfWordsInPhrase2) -> 
					numberOfWordsInPhrase1+ numberOfWordsInPhrase2).orElse(0);
		// orElse(0) covers an empty phrase list, where reduce returns an empty Optional.
		System.out.println("Counting the numder of words in the list of phrases using java8 reduce: " + howManyWords);







		//STREAM performance (return the sum of all integers from 0 to 1M)
		long start = System.currentTimeMillis();
		// The sum 499999500000 does not fit in an int, so it is added as long. getAsLong would
		// throw on an empty range.
		long result = IntStream.range(0, 1_000_000).asLongStream().reduce(Long::sum).getAsLong();
		// This timing also includes first-use costs of the stream machinery, so the two elapsed
		// values are not directly comparable.
		long end = System.currentTimeMillis();
		long elapsed = end-start;
		System.out.println(elapsed + ": " + result);
		





		//PARALLEL STREAM (best suited for large datasets or long-time running tasks)
		//keep in mind that large dataset better be used with good O(n) algorithm!
		//sometimes it's even a bad idea to use parallel stream, you better to have some benchmarking first!

		start = System.currentTimeMillis();
		// Addition is associative, so the parallel split gives the same 499999500000.
		result = IntStream.range(0, 1_000_000).parallel().asLongStream().reduce(Long::sum).getAsLong();
		end = System.currentTimeMillis();
		elapsed = end-start;
		System.out.println(elapsed + ": " + result);








		new Apple("GREEN", 100);
		new Apple("RED", 200);

	} // main
} // class Main
