/*
 * Converts between TextPropertyTemplate objects and JDOM elements: fromElement reads the shared
 * property fields through the inherited loadProperty and then the minLength, maxLength and pattern
 * children, while both toElement overloads funnel into addTextPropertyContent, which writes the
 * same fields back and attaches the new element to a parent when one is given.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.common;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.TextPropertyTemplate;

import org.jdom.Element;

public class TextPropertyTemplateJDomMapping
      extends PropertyTemplateJDomMapping {

   @Override
   public Object fromElement(Element e)
   {
      return loadTextProperty(e);
   }

   @Override
   public Element toElement(String name, Object o)
   {
      return toElement(null, name, o);
   }

   @Override
   public Element toElement(Element parent, String name, Object o)
   {
      // The cast throws ClassCastException when o is not a TextPropertyTemplate, while a null o
      // reaches the null check below and yields null.
      return addTextPropertyContent(parent, name, (TextPropertyTemplate) o);
   }

   private TextPropertyTemplate loadTextProperty(Element e)
   {
      if (e == null)
      {
         return null;
      }

      TextPropertyTemplate t = new TextPropertyTemplate();
      loadProperty(t, e);

      t.setMinLength(getInteger(e, "minLength"));
      t.setMaxLength(getInteger(e, "maxLength"));
      t.setPattern(getString(e, "pattern"));

      return t;
   }

   private Element addTextPropertyContent(Element parent, String name, TextPropertyTemplate t)
   {
      if (t == null)
      {
         return null;
      }

      Element e = new Element(name);

      addPropertyContent(e, t);

      addContent(e, "minLength", t.getMinLength());
      addContent(e, "maxLength", t.getMaxLength());
      addContent(e, "pattern", t.getPattern());

      // With a null parent the element is returned detached, which is how the two-argument
      // toElement works.
      if (parent != null) parent.addContent(e);
      return e;
   }


}
