/*
 * Tests the pdfsign command-line program end to end by launching its main class in a separate JVM
 * through run, which returns the exit code and stores the combined console text in output for
 * later assertions. One test builds a two-page form PDF, adds a signature field and checks where
 * it lands and how large it is. The others check exit code 1 with usage or missing-parameter
 * messages.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class pdfsignTest {

	@TempDir
	Path dir;

	/**
	 * Holds the stdout and stderr of the most recent run; assertions pass it as their failure
	 * message.
	 */
	private String output;

	// Runs the program's main in a child JVM, as it ends through System.exit.
	private int run(String... args) throws Exception {
		// Four slots come before the arguments: the java executable, -cp, the test classpath and
		// the main class name.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "pdfsign";
		System.arraycopy(args, 0, command, 4, args.length);
		// Merging stderr into stdout puts usage and error messages into the single stream that
		// gets captured.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The stream is drained before waitFor so the child cannot block on a full output pipe.
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.waitFor();
	}

	@Test
	void addsignaturefieldPutsOneSignatureFieldOnPageOne() throws Exception {
		File in = dir.resolve("in.pdf").toFile();
		File out = dir.resolve("out.pdf").toFile();
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.addPage(new PDPage());
			PDAcroForm form = new PDAcroForm(document);
			document.getDocumentCatalog().setAcroForm(form);
			PDResources resources = new PDResources();
			// The text field's default appearance names /F1, so the form resources must define
			// that font for its value to be drawn.
			resources.put(COSName.getPDFName("F1"), new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN));
			form.setDefaultResources(resources);
			PDTextField name = new PDTextField(form);
			name.setPartialName("Name");
			name.setDefaultAppearance("/F1 12 Tf 0 g");
			form.getFields().add(name);
			document.save(in);
		}

		assertEquals(0, run("-command", "addsignaturefield", "-input", in.getPath(), "-output", out.getPath(),
				"-x", "20", "-y", "30", "-width", "60", "-height", "15"), output);

		try (PDDocument document = Loader.loadPDF(out)) {
			PDAcroForm form = document.getDocumentCatalog().getAcroForm();
			assertEquals(2, form.getFields().size());
			((PDTextField) form.getField("Name")).setValue("Alice");
			PDField field = form.getFields().get(1);
			assertTrue(field instanceof PDSignatureField);
			PDAnnotationWidget widget = field.getWidgets().get(0);
			assertEquals(1, document.getPage(0).getAnnotations().size());
			// Comparing the underlying COS objects proves the page annotation is the field's own
			// widget and not a copy.
			assertEquals(widget.getCOSObject(), document.getPage(0).getAnnotations().get(0).getCOSObject());
			assertTrue(document.getPage(1).getAnnotations().isEmpty());
			assertTrue(widget.isPrinted());
			PDRectangle rect = widget.getRectangle();
			// Inputs are millimetres; 2.8346457 is points per millimetre (72 / 25.4), so x = 20
			// gives about 56.69 points.
			assertEquals(20 * 2.8346457F, rect.getLowerLeftX(), 0.001);
			assertEquals(30 * 2.8346457F, rect.getLowerLeftY(), 0.001);
			assertEquals(60 * 2.8346457F, rect.getWidth(), 0.001);
			assertEquals(15 * 2.8346457F, rect.getHeight(), 0.001);
		}
	}

	@Test
	void noOrUnknownCommandPrintsUsage() throws Exception {
		// With no arguments at all, the program still exits with 1 and prints usage.
		assertEquals(1, run());
		assertTrue(output.contains("usage: java -jar pdfsign.jar"), output);
		assertEquals(1, run("-command", "unknown"));
		assertTrue(output.contains("usage: java -jar pdfsign.jar"), output);
	}

	@Test
	void missingParameterIsReported() throws Exception {
		// Only -height is omitted, and the named files are never created, so the exit comes from
		// the parameter check.
		assertEquals(1, run("-command", "addsignaturefield", "-input", "in.pdf", "-output", "out.pdf",
				"-x", "20", "-y", "30", "-width", "60"));
		assertTrue(output.contains("parameter -height is missing"), output);
	}

}
