/*
 * Holds a country's name and number string, set once in the constructor, plus pinyin and
 * first-letter forms that stay null until their setters run.
 */
package app.im.module;

public class CountryInfo {

    public String countryNamePinYin;

    public String countryNameFirstLetter;

    public String countryName;

    public String countryNumber;

    /**
     * Name and number have no setters, though their public fields can still be written directly.
     */
    public CountryInfo(String countryName, String countryNumber){
        this.countryName = countryName;
        this.countryNumber = countryNumber;
    }


    public String getCountryNamePinYin() {
        return countryNamePinYin;
    }

    public void setCountryNamePinYin(String countryNamePinYin) {
        this.countryNamePinYin = countryNamePinYin;
    }

    public String getCountryNameFirstLetter() {
        return countryNameFirstLetter;
    }

    public void setCountryNameFirstLetter(String countryNameFirstLetter) {
        this.countryNameFirstLetter = countryNameFirstLetter;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryNumber() {
        return countryNumber;
    }

}
