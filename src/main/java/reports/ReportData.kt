/*
 * A report that parcels as its text string alone, with no special contents.
 */
package reports

import android.os.Parcel
import android.os.Parcelable

class ReportData(val text: String) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(text)

    override fun describeContents(): Int = 0
}
