package net.veldemex.nwm.util

import kotlin.math.sqrt

/**
 * Immutable value: every operation returns a new instance and leaves both operands unchanged.
 */
class ComplexNumber(val real: Double, val imaginary: Double)
{
    /**
     * Returns the radius of the complex number.
     * The radius is the same as the absolute value of the complex number.
     * The radius is a non-negative value.
     * @return The radius of the complex number.
     */
    fun radius(): Double {
        // Example: 3 + 4i has radius sqrt(9 + 16) = 5.
        return sqrt(real * real + imaginary * imaginary)
    }

    /**
     * Returns the square of the radius of the complex number.
     * @return The square of the radius of the complex number.
     */
    fun radiusSquare(): Double {
        // Skips the square root, so it is cheaper than squaring radius() and has no rounding from
        // sqrt.
        return real * real + imaginary * imaginary
    }

    /**
     * Adds a complex number to this complex number.
     * @return The sum of the two complex numbers.
     */
    fun add(number: ComplexNumber): ComplexNumber {
        return ComplexNumber(real + number.real, imaginary + number.imaginary)
    }

    /**
     * Subtracts a complex number from this complex number.
     * @return The difference of the two complex numbers.
     */
    fun subtract(number: ComplexNumber): ComplexNumber {
        return ComplexNumber(real - number.real, imaginary - number.imaginary)
    }

    /**
     * Multiplies this complex number by another complex number.
     * @return The product of the two complex numbers.
     */
    fun multiple(multiplier: ComplexNumber): ComplexNumber {
        // Uses (a + bi)(c + di) = (ac - bd) + (bc + ad)i; for example (1 + 2i)(3 + 4i) = -5 + 10i.
        return ComplexNumber(
            real * multiplier.real - imaginary * multiplier.imaginary,
            imaginary * multiplier.real + real * multiplier.imaginary)
    }

    /**
     * Multiplies this complex number by a real number.
     * @return The product of the complex number and the real number.
     */
    fun multiple(multiplier: Double): ComplexNumber {
        return ComplexNumber(real * multiplier, imaginary * multiplier)
    }

    /**
     * Divides this complex number by another complex number.
     * @param divisor The divisor.
     * @return The quotient of the two complex numbers.
     */
    fun divide(divisor: ComplexNumber): ComplexNumber {
        // Multiplies by the conjugate so the denominator becomes real. Example: (1 + 2i) / (3 +
        // 4i) = (11 + 2i) / 25 = 0.44 + 0.08i. A zero divisor gives NaN or infinite parts instead
        // of throwing.
        return multiple(divisor.conjugate()).divide(divisor.radiusSquare())
    }

    /**
     * Divides this complex number by a real number.
     * @return The quotient of the complex number and the real number.
     */
    fun divide(divisor: Double): ComplexNumber {
        // Division by 0.0 follows Double rules and gives infinite or NaN parts, not an exception.
        return ComplexNumber(real / divisor, imaginary / divisor)
    }

    /**
     * Returns the conjugate of this complex number.
     * The conjugate of a complex number is a complex number with the real part equal to the real part of the original complex number and the imaginary part equal to the negative of the imaginary part of the original complex number.
     * @return The conjugate of this complex number.
     */
    fun conjugate(): ComplexNumber {
        return ComplexNumber(real, -imaginary)
    }
}
