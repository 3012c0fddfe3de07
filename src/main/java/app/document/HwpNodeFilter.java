/*
 * Decides whether a value taken from hwplib paragraph text or control lists is accepted, and kind
 * chooses how the value is cast. Kind 0 treats the value as an HWPChar and any other kind treats
 * it as a Control, so a value of the wrong type fails with ClassCastException.
 */
package app.document;

import java.util.function.Predicate;

import kr.dogfoot.hwplib.object.bodytext.control.Control;
import kr.dogfoot.hwplib.object.bodytext.control.ControlColumnDefine;
import kr.dogfoot.hwplib.object.bodytext.control.ControlSectionDefine;
import kr.dogfoot.hwplib.object.bodytext.paragraph.text.HWPChar;
import kr.dogfoot.hwplib.object.bodytext.paragraph.text.HWPCharControlExtend;
import kr.dogfoot.hwplib.object.bodytext.paragraph.text.HWPCharType;

/**
 * kind 0은 일반 문자와 코드 13을 제외한 HWP 문자를, 그 외에는 HWP 컨트롤을 받아들인다.
 * skipDefines이면 구획/다단 정의는 받아들이지 않는다.
 */
public record HwpNodeFilter(int kind, boolean skipDefines) implements Predicate<Object> {
  @Override
  public boolean test(Object value) {
    switch (kind) {
      case 0: {
        HWPChar hwpChar = (HWPChar) value;
        if (hwpChar.getType() != HWPCharType.Normal && hwpChar.getCode() != 13) {
          // Only extended control characters are checked for section or column definitions, so
          // other non-normal characters pass even when skipDefines is set.
          if (skipDefines && hwpChar instanceof HWPCharControlExtend) {
            HWPCharControlExtend extend = (HWPCharControlExtend) hwpChar;
            if (extend.isSectionDefine() || extend.isColumnDefine()) {
              return false;
            }
          }
          return true;
        }
        return false;
      }
      default: {
        Control control = (Control) value;
        // Without skipDefines every control passes; with it, only section and column definitions
        // are rejected.
        return !skipDefines || !(control instanceof ControlSectionDefine || control instanceof ControlColumnDefine);
      }
    }
  }
}
