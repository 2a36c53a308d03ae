/*
 * Command-line tool that adds an empty signature field to the first page of a PDF and writes the
 * result to a new file. main reads -name value pairs into a table and sends the
 * "addsignaturefield" command to command_addsignaturefield. Any other command, or none, prints the
 * usage text. That method loads the input, makes sure the document has a form with Helv in its
 * default resources, places the field's widget from millimetre arguments, and saves.
 */
import ch.infogrips.util.ArgumentUtil;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Hashtable;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public final class pdfsign {

	private static final float POINTS_PER_INCH = 72.0F;
	// points per millimetre, used to convert the mm arguments to PDF units
	private static final float POINTS_PER_MM = 2.8346457F;

	private static void displayTitle() {
		System.out.println("PDF-Sign 1.0, (c) Example Corp, " + LocalDate.now().getYear());
		System.out.println("");
	}

	public static void command_help(Hashtable params) {
		displayTitle();
		System.out.println("usage: java -jar pdfsign.jar");
		System.out.println("   -command addsignaturefield -input \"<input-pdf>\" -output \"<output-pdf>\" -x <left> -y <bottom> -width <width> -height <height>");
	}

	/**
	 * Each missing argument ends the process with status 1 before the input is read.
	 */
	public static int command_addsignaturefield(Hashtable params) throws IOException {
		String input = (String) params.get("input");
		if (input == null) {
			System.out.println("parameter -input is missing");
			System.exit(1);
		}

		String output = (String) params.get("output");
		if (output == null) {
			System.out.println("parameter -output is missing");
			System.exit(1);
		}

		String x = (String) params.get("x");
		if (x == null) {
			System.out.println("parameter -x is missing");
			System.exit(1);
		}

		String y = (String) params.get("y");
		if (y == null) {
			System.out.println("parameter -y is missing");
			System.exit(1);
		}

		String width = (String) params.get("width");
		if (width == null) {
			System.out.println("parameter -width is missing");
			System.exit(1);
		}

		String height = (String) params.get("height");
		if (height == null) {
			System.out.println("parameter -height is missing");
			System.exit(1);
		}

		File inFile = new File(input);
		// The document is closed even where parsing a number or saving throws.
		try (PDDocument document = Loader.loadPDF(inFile)) {
			PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			PDResources resources = new PDResources();
			resources.put(COSName.HELV, font);
			// The input's own AcroForm is kept with its fields; a new one is set only where it has none.
			PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
			if (acroForm == null) {
				acroForm = new PDAcroForm(document);
				document.getDocumentCatalog().setAcroForm(acroForm);
			}
			// A form's own default resources are kept, with Helv added to them.
			if (acroForm.getDefaultResources() != null) {
				resources = acroForm.getDefaultResources();
				resources.put(COSName.HELV, font);
			}
			acroForm.setDefaultResources(resources);

			// Font size 0 in a default appearance means auto-size in PDF, and "0 g" sets black
			// fill.
			String defaultAppearanceString = "/Helv 0 Tf 0 g";
			acroForm.setDefaultAppearance(defaultAppearanceString);
			PDSignatureField signatureField = new PDSignatureField(acroForm);

			// A new field comes with one widget, which holds its position and page.
			PDAnnotationWidget widget = signatureField.getWidgets().get(0);
			// Arguments are whole millimetres and the lower-left corner is measured from the
			// page's bottom-left, so x=20 gives 20 * 2.8346457 ≈ 56.7 points. A non-integer such
			// as "20.5" throws NumberFormatException, which main turns into status 1.
			PDRectangle rect = new PDRectangle(Integer.valueOf(x) * POINTS_PER_MM, Integer.valueOf(y) * POINTS_PER_MM, Integer.valueOf(width) * POINTS_PER_MM, Integer.valueOf(height) * POINTS_PER_MM);
			widget.setRectangle(rect);
		
			// Only the first page is used, so the input must have at least one page.
			widget.setPage(document.getPage(0));
			widget.setPrinted(true);
			// The widget must be in the page's annotations to be shown, and the field in the
			// form's fields to be found as a form field.
			document.getPage(0).getAnnotations().add(widget);
			acroForm.getFields().add(signatureField);

			document.save(output);
		}
		return 0;
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		int status = 0;

		try {
			Hashtable params = ArgumentUtil.getArguments(args);

			String command = (String) params.get("command");
			if (command == null) {
				command_help(params);
				status = 1;
			} else if (command.equals("addsignaturefield")) {
				status = command_addsignaturefield(params);
			} else {
				command_help(params);
				status = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 1;
		}

		System.exit(status);
	}

}
