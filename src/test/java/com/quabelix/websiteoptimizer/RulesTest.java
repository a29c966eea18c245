package com.quabelix.websiteoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabelix.model.Model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on: the file filter, the tokens and the section markers. */
class RulesTest extends OptimizerTestBase {

	/** The names of the files that the filter of the model accepts. */
	List<String> accepted(Model model, String... names) {
		OptimizerFileFilter filter = new OptimizerFileFilter(model);
		List<String> accepted = new ArrayList<>();
		for (String name : names) {
			if (filter.accept(new File(site, name))) {
				accepted.add(name);
			}
		}
		return accepted;
	}

	@Test
	void fileFilter() throws Exception {
		write("folder/x.txt", "");
		String[] names = { "a.css", "A.CSS", "b.css", "x.tmp.css", "a.min.css", "y.js", "x.b.js", "page.html", ".css",
				"css.", "folder" };
		Model model = model("OptimizeCSS");
		model.setParam("ExcludeFiles", "b.css; *.tmp.css");
		assertEquals(List.of("a.css", "A.CSS", "folder"), accepted(model, names));
		// An exact include wins over the excludes, exclude patterns over include patterns, and
		// nothing else passes once an include is set.
		model.setParam("IncludeFiles", "a.min.css; *.js");
		model.setParam("ExcludeFiles", "a.min.css; *.b.js");
		assertEquals(List.of("a.min.css", "y.js", "folder"), accepted(model, names));
		// The chooser's entries are paths below the source, in any case.
		model.setParam("IncludeFiles", "css/Main.css");
		assertEquals(List.of("css/main.css", "css/Main.css"), accepted(model, "css/main.css", "css/Main.css", "Main.css"));
		model.setParam("CopyOtherFiles", "true");
		assertEquals(List.of("a.css", "notes.txt"), accepted(model, "a.css", "a.css~", "notes.txt"));
	}

	@Test
	void tokens() throws Exception {
		write("tokens.properties", "name=World\ngreeting=Hello ${name}\n",
				"index.html", "@name@ ${greeting} <!--${name}--> ${file.name} ${unknown} @unknown@ a@b.c");
		Model model = model("ReplaceTokens");
		model.setParam("ReplacePropertiesFile", new File(site, "tokens.properties").getPath());
		run(model);
		assertEquals("World Hello World World index.html ${unknown} @unknown@ a@b.c", read(new File(out, "index.html")));
	}

	@Test
	void sectionMarkers() throws Exception {
		String begin = "<!-- Quabelix Website Optimizer - Begin ", end = "<!-- Quabelix Website Optimizer - End -->";
		write("site.properties", "title=File\nname=Site\nfull=${name} page\n",
				"menu.html", begin + "#nav -->${en.title} ${en.full}" + end,
				"index.html", "<!-- Quabelix Website Optimizer - Prefix:en - Property title=Home -->"
						+ "<!-- Quabelix Website Optimizer - Prefix:en - Property site.properties -->"
						+ begin + "#own -->own" + end + begin + "index.html#own -->x" + end + begin + "menu.html#nav -->" + end);
		run(model("ReplaceInTags"));
		assertEquals("<!-- Quabelix Website Optimizer - Prefix:en - Property title=Home -->"
				+ "<!-- Quabelix Website Optimizer - Prefix:en - Property site.properties -->"
				+ begin + "#own -->own" + end + begin + "index.html#own -->x" + end + begin + "menu.html#nav -->Home Site page" + end,
				read(new File(out, "index.html")));
	}
}
