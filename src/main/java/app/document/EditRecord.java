package app.document;

/** 수정 추적 기록: 셀 행 번호, 원래 값의 길이, 원래 값과 현재 값의 SHA-256 해시. */
public final class EditRecord {
    public final int row;
    public final int originalLength;
    public final String originalHash;
    public final String currentHash;

    public EditRecord(int row, int originalLength, String originalHash, String currentHash) {
        this.row = row;
        this.originalLength = originalLength;
        this.originalHash = originalHash;
        this.currentHash = currentHash;
    }
}
